/*
 * Drives an audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and forwards play, pause, stop, previous and next requests to a bound AudioService through
 * intents. onStart binds the player and cache services and registers three local broadcast
 * receivers, and onStop undoes each of those steps, so bindings and registrations exist only
 * between the two callbacks. The activity and the service each hold a Playlist; the service
 * connection, playTrack and the playlist-manager receiver keep the two in step. Loading, saving
 * and expanding the playlist run in Audio41034_PlaylistManager, which reports back by broadcast.
 * Context-menu actions either show a track-info dialog fed by background tasks or set a track as a
 * phone sound after a chain of write-settings and storage permission checks.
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

import com.dalvitix.dev16.greekaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev16.greekaudiobible.Playlist.LoadMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev16.greekaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so taps on buttons and rows all arrive at methods of this class.
 */
public class Audio41034 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean startupFlag = true;

    /**
     * Static, so it is shared by every instance of this activity; isActivityEnabled asks it about
     * this screen under the key "none".
     */
    private static ActivityHelper themeHelper = new ActivityHelper();

    private int backgroundColor;

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the receivers, so
     * broadcasts reach this activity only while it is started.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * These three are non-null only between onStart and onStop; the null checks in onStart rely on
     * that to avoid registering a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Starts at -1 and is read only as the index given to TrackNames.getName when a share text
     * would otherwise come out empty.
     */
    int currentTrackIndex = -1;

    /**
     * Remembers which request (1 ringtone, 2 notification, 3 alarm, the context-menu group ids)
     * and which row a permission flow is for while it passes through a rationale dialog, the
     * system permission prompt or the write-settings screen; -1 in both means nothing is pending,
     * and the paths that finish or abandon a request set both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The activity's own playlist. It stays null until onCreate builds one or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast supplies one, and it may be swapped for the service's instance
     * when the service connects.
     */
    private Playlist playlist;
    /**
     * Starts as STREAM and is reloaded from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and then reused, so a new message replaces the text of the showing
     * toast instead of stacking another one.
     */
    private Toast toast = null;

    /**
     * Tints for the controls, recomputed by applyThemeColors. The shuffle and repeat indicators
     * take the primary tint while their mode is active and the secondary tint while it is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Gate the ringtone, notification and alarm entries of the row context menu and the matching
     * branches in onContextItemSelected; all three start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareContextEnabled adds the share entry to the row context menu; shareActionEnabled decides
     * in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed from the
     * menu.
     */
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The last text passed to setTrackTitle. It is saved with the instance state and compared with
     * the no_track string to decide whether the title should be replaced or fetched again from the
     * service.
     */
    private String statusText;
    /**
     * Flipped on each blink tick; its value before the flip decides whether that tick shows or
     * hides the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it by
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Looked up lazily and cached. onStop clears titleView and seekBar so they are found again
     * later, and playTrack clears titleView so updatePlaybackUi fetches a fresh now-playing title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * serviceBound is set only when the connection arrives and cleared on disconnect or in onStop;
     * serviceBinding marks a bind request as sent so onStart does not bind a second time before
     * the connection arrives, and it stays true until onStop.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Receives the player service when a bind completes and brings the activity's playlist, the
     * list and the indicators in line with what the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            // The service comes from the binder's serviceRef; if that yields null, audioService
            // stays null and the steps below that need it are skipped.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, before any playlist sync, so they show either the
            // service's current track or the idle state.
            updatePlaybackUi();

            // When the service is already paused on this playlist, the blink timer is stopped,
            // matching what AudioServiceReceiver does on a Paused state change.
            if (audioService != null) {
                if ( isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if ( blinkTimer != null ) {
                            blinkTimer.stop();
                        }
                    }
                }
            }

            // Synchronize the playlist from the activity with the playlist in the audio service
            if (playlist != null && audioService != null) {
                // An empty or missing service playlist is replaced by the activity's. Otherwise,
                // if both describe the same playlist, the activity adopts the service's instance
                // so that both refer to one object with one current index and state; a service
                // playlist for something else is left as it is.
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service may or may not have a playlist at this point
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set the service's playlist to the activity's playlist
                    audioService.setPlaylist(playlist);
                    // Playback handed over this way starts at position 0 with auto-play off, so
                    // connecting alone does not begin playing.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Set the activity's playlist from the audio service
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the activity and the service share this instance, so
                        // changes made by either side are seen by the other.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the shared instance too, so the rows read the
                        // same current index and state as the service.
                        PlaylistAdapter trackAdapter =
                                (PlaylistAdapter) trackList.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launching intent takes priority over autoPlayPending;
                // both are cleared after one use so a later reconnect does not start playback
                // again. For example an AutoPlayTrack extra of 3 plays the row at index 3 once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are refreshed last, now that audioService is set and can serve as a
            // fallback source for the modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; on each connect it calls selectFile with "audio_cache.dat" and
     * then loadAndMerge with "Audio41034_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            if (cacheService != null) {
                // Nothing is selected or merged when the binder yields no service, and
                // cacheService then stays null, which routes the context-menu cache actions to
                // their intent fallbacks.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio41034_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Disconnect clears the bound flag and pendingCacheTask but leaves the cacheService
            // reference in place.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick alternates the current-time label between visible and invisible; ticks do nothing
     * until the label has been looked up by setCurrentTime.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run sets the seek bar and time label,
     * then reposts itself only if isPlaying is still true, so the loop ends on its own when
     * playback stops. It also ends when the service is gone or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) { return; }
            if (seekBar == null) { return; }
            final int current = audioService.getPosition();
            // A position of -1 is still passed to setProgress, which ProgressBar clamps to its
            // minimum, while the label shows 0:00.
            if (current != -1) {
                seekBar.setProgress(current);
                setCurrentTime(TimeFormat.format(current));
            }
            else {
                seekBar.setProgress(current);
                setCurrentTime("0:00");
            }
            // Reposting on the seek bar ties the next run to that view's message queue.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
     * starts the spinner then. Saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; it is true whenever the playlist was
     * found to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True after the system asks for a non-configuration instance, which happens during recreation
     * for a configuration change; onPause sets it back to false.
     */
    private boolean retainingInstance;
    /**
     * Whether the resource arrays describe a playlist that Audio41034_PlaylistManager has to
     * expand; it chooses between a manager load and a direct build in onCreate, and decides saving
     * in onStop and refreshing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first row to be played once both a playlist and the service are available;
     * onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1 for none; consumed by whichever of the
     * service connection or refreshTrackList first finds both the playlist and the service
     * present.
     */
    private int autoPlayTrack = -1;

    /**
     * Null until the menu is created and when the refresh entry has been removed;
     * startRefreshProgress and stopRefreshProgress test it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the track-info dialog is shown or about to be filled; saved and restored so the
     * dialog state carries over a recreation.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track-info dialog, written by showTrackInfo and read by onPrepareDialog; all
     * of them, with the scroll offset, are saved so a recreated dialog shows the same text at the
     * same position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The row whose info is being fetched and the task fetching it. Both are cleared when
     * showTrackInfo runs, when the progress dialog is cancelled and in onDestroy; pendingItem is
     * also saved so a recreated activity knows a request was in flight.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Inflated each time dialog 2 is created, then filled by onPrepareDialog and read by
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;

    /**
     * URL of the last stream page treated as bad; isNewTrackPage compares against it to skip
     * downloading that page again. Declared volatile so a write from another thread is seen by the
     * UI thread.
     */
    volatile String lastBadPageHtml;






//-------------------------------------------------------------------------------------------------
// Toolbar
//-------------------------------------------------------------------------------------------------
    @Override
    protected final boolean isActivityEnabled() {
        // The enable check is delegated to the shared static helper under the key "none".
        return themeHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41034_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }



//-------------------------------------------------------------------------------------------------
// Creation and resumption
//-------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Inflates the control bar, wires the buttons, restores saved state, then takes one of
        // three playlist paths: a manager load when the tracks need expanding, a direct build from
        // the bundled arrays otherwise, or, when the manager is already busy, only the flags and
        // spinner are restored while the activity waits for the manager's broadcast.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio41034_activity_title);

        // This local shadows the field; it becomes true when the saved state says the dialog was
        // showing or when a track-info request was in flight, and it is used only to pick the
        // cache age for loadPlaylist.
        boolean showingTrackInfo = false;

        // The stub is replaced by the music_controls layout when the main layout provides it;
        // without the stub the controls are simply absent and the null checks below skip them.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if ( musicControls != null ) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its own layout declares instead of
            // overriding it.
            musicControls.setInflatedId(View.NO_ID);
            final View container = musicControls.inflate();
            if (container == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need this activity as their click listener.
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if ( previousButton != null ) {
            previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null ) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
            repeatIndicator.setOnClickListener(this);
        }

        // Use this setting to improve performance, if applicable
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        // Use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // Reads back the keys onSaveInstanceState writes, so any renamed key must be changed in
        // both places.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");

            // A restored in-flight request counts as showing track info, which later makes
            // loadPlaylist ask for a zero-age playlist.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingItem != null ) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is put back on screen before the service connects, so the label
            // does not flash the default text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored with the rest, so a spinner that was running before
            // recreation is started again once the menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The launching intent survives recreation, so reading AutoPlayTrack only when there is no
        // saved state keeps one request from playing the track again after a rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, for example a request started before a
        // rotation, no second request is sent and the result arrives by broadcast instead.
        final boolean expanding = Audio41034_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            // isExpandable inspects the track type and file arrays to decide whether the manager
            // must expand the list.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41034_track_types,
                    R.array.Audio41034_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Request a playlist, accepting a cached one up to a day old unless track info is being shown
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                PlaylistExpander builder = new PlaylistExpander(this);
                // This folder must match the one in requestPlaylistExpand, so that both
                // builds find the same bundled tracks.
                builder.path = "Audio41034/playlist_351623_214224_41034";
                PlaylistExpander tracks = builder
                        .addTracks(this, R.array.Audio41034_track_files, R.array.Audio41034_track_titles, R.array.Audio41034_track_descriptions, R.array.Audio41034_track_types);
                // The directly built list takes the persisted shuffle and repeat modes and the
                // class name as its id, the same id requestPlaylistExpand gives its playlist.
                tracks.loadMode = LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Showing the list here also serves an auto-play request if the service has
                // already connected.
                refreshTrackList();
            }
        }
        else {
            // After recreation the restored flags are kept as they were; only a fresh start
            // recomputes whether the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41034_track_types,
                        R.array.Audio41034_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show refresh progress
            if (Audio41034_PlaylistManager.isExpanding(this)) {
                // The spinner is started only for an expand in progress, not for a plain load.
                startRefreshProgress();
            }
        }

        // Set the volume controls to adjust music while in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad bar is filled through AdHelper; refreshAds repeats the same call.
        final LinearLayout adBar = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adBar);

        // Remember the current display rotation
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept as -1 when the window manager reports no default display.
            lastRotation = display.getRotation();
        }

        // -1 means the primary tint comes from the toolbar theme rather than from a given color.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 takes the primary tint from the text color of the toolbar theme, leaving the
     * field unchanged when the theme attribute is missing; any other value is used as is. The
     * secondary tint is derived from the primary through the same theme, or equals the primary
     * when there is none. Transport buttons, title and both time labels take the primary tint;
     * shuffle and repeat take the secondary, their off look, until the update methods retint them.
     */
    private void applyThemeColors(final int color) {
        // Change theme colors for this activity type
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = color;
        }

        // The secondary tint starts equal to the primary so it has a value even without a toolbar
        // theme.
        secondaryColor = primaryColor;
        final int disabledToolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (disabledToolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, disabledToolbarTheme), primaryColor);
        }

        // Update buttons, text, indicators
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * A backgroundColor of -1 keeps the current control-bar background; the accent is passed on to
     * applyThemeColors, where -1 again means the theme default.
     */
    @Override
    protected final void applyColors(final int backgroundColor, final int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }

        }
        applyThemeColors(accentColor);
    }

    /**
     * Builds the prefix from the lower-cased type, so "Audio" gives "audio_event".
     */
    private static String getAnalyticsPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Binds the services, registers the receivers and refreshes the controls; onStop reverses
        // each step, so additions here need a matching release there.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Guarding on both flags keeps a second bind from being sent while one is pending or
        // already connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent playerServiceIntent = new Intent(
                    "com.dalvitix.dev16.greekaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playerServiceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(playerServiceIntent, playerConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the same guard as the player, so onStop can unbind
            // both together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Set up receiver for media player changes
        if (audioReceiver == null) {
            // Five service actions go to AudioServiceReceiver, which acts on them only while the
            // service plays this activity's playlist.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up receiver for ringtone changes
        if (ringtoneReceiver == null) {
            // Set and error results from SetRingtoneService are delivered to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up receiver for playlist changes
        if (playlistReceiver == null) {
            // Load, no-load, save, expand and error results from the playlist manager go to
            // PlaylistManagerReceiver, which swaps in new playlists and drives the refresh
            // spinner.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the service connects so the controls start in the idle state; the
        // connection callback refreshes them again once the service is known.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Coming back from the stopped state, an expandable playlist is refreshed according to the
        // manager's last status: EXPANDED triggers a new expand, SAVED reloads a stored copy at
        // most a day old, and other statuses do nothing.
        super.onRestart();

        // Ads are refreshed only on this expandable path; a directly built list does neither.
        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus playlistStatus = Audio41034_PlaylistManager.getStatus(this);
            if ( playlistStatus == PlaylistStatus.EXPANDED ) {
                requestPlaylistExpand();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED ) {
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
        // The scroll position and playback state are stored on every pause so refreshTrackList can
        // restore the list position later.
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        final LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, container);
    }

    @Override
    protected void onStop() {
        // Releases everything onStart acquired, in the same group order: save, cancel the sync
        // task, unbind, unregister, then drop cached views.
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so a second save is not
        // queued on top of work already running.
        if (playlistExpandable && !Audio41034_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background thread, and CacheSyncTask also checks
        // isCancelled between rows, so the scan stops early.
        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or while the bind is pending; both binding flags are cleared so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again when next needed; clearing seekBar also ends the
        // progressUpdater loop at its next run.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and also clears startProgressWhenReady.
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels the info task so its result is not delivered to a destroyed activity, and stops
        // the blink timer.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        if ( blinkTimer != null ) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation so it can be told apart from a final exit until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Writes the keys onCreate reads back. The scroll offset is read from the live dialog view
        // only while the dialog shows; otherwise no offset is written and onCreate falls back to
        // 0.
        super.onSaveInstanceState(outBundle);

        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        outBundle.putString("LastBad7Html", lastBadPageHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Reading the scroll here keeps the saved offset current with where the user left the
        // dialog.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inBundle) {
        super.onRestoreInstanceState(inBundle);
    }





//-------------------------------------------------------------------------------------------------
// Refresh
//-------------------------------------------------------------------------------------------------
    private void requestPlaylistExpand() {
        // Request an expand using playlist ID that will be tied to the activity

        final Intent launchIntent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio41034_PlaylistManager.class);

        // The playlist published to the manager carries the folder, modes and id but has no tracks
        // added through addTracks; the intent below tells the manager which resource arrays to
        // expand it from and to save the result to Audio41034_playlist.json.
        final PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio41034/playlist_351623_214224_41034";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The playlist is handed to the manager before the service is started, so it is already in
        // place when the EXPAND intent is handled.
        Audio41034_PlaylistManager.setCurrentPlaylist(expander.build());

        launchIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41034_track_files);
        launchIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41034_track_titles);
        launchIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41034_track_descriptions);
        launchIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41034_track_types);
        launchIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41034_playlist.json");
        launchIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner keeps running until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status stops it.
        startService(launchIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, restores
     * the saved scroll position, then serves any pending auto-play request. Auto-play starts only
     * when the service is stopped, or paused on a different playlist, so a session that is playing
     * or paused on this list is left alone; the request is dropped either way once both the
     * service and the playlist are present.
     */
    private void refreshTrackList() {
        if ( trackList == null ) {
            return;
        }

        // Update/set the adapter
        if ( trackList.getAdapter() == null ) {
            // The activity is passed as both the row-click and the context-menu listener.
            final PlaylistAdapter trackAdapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41034);
            trackList.setAdapter(trackAdapter);
        }
        else {
            final PlaylistAdapter trackAdapter =
                    (PlaylistAdapter) trackList.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }

        // Restore the position of the list
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by savePlaylistState; without a saved value the list scrolls to the
        // top row.
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }

        // Without the service or a playlist, autoPlayTrack and autoPlayPending are kept for the
        // service connection to use later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayPending) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row already removed, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if ( position < 0 ) {
            return;
        }

        playTrack(position);

        getAnalyticsPrefix();
        getString(R.string.Audio41034_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41034");
    }

    /**
     * Marks the row as current on the playlist even if the method returns early, then needs both
     * an adapter row and a connected service before handing the playlist to the service and
     * sending the play action with TRACK_INDEX. If the service is not bound, binding with the same
     * intent lets the connection callback refresh the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter trackAdapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem item = trackAdapter != null ? trackAdapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The playlist is handed over before the intent is sent, so TRACK_INDEX is an index into
        // the playlist the service now holds.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
        startService(intent);

        // So we'll know to update the title of the activity
        titleView = null;

        // This path binds without going through onStart's guard, which is why serviceBinding is
        // set here as well.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    /**
     * A named preferences file rather than getPreferences, so the modes stored here are visible to
     * any code that opens the same name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.dalvitix.dev16.greekaudiobible.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the activity's playlist, retints the indicator, persists
     * the mode name under REPEAT_MODE and shows the message if there is one.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // commit writes the value before returning, so the next getRepeatMode call reads the new
        // mode.
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists, reshuffles, retints the indicator, persists the name under
     * PLAYLIST_MODE and shows the message if there is one. Choosing SEQUENTIAL only changes the
     * mode field; no reordering happens here.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is shuffled only when it is not the same playlist as the
        // activity's, or the activity has none. When both describe the same playlist it was
        // already shuffled above, so one shuffle is done, not two.
        final Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (
                    shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSamePlaylist(playlist) : true)
                ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences take priority, and a missing key yields OFF, so the playlist, service and OFF
     * fallbacks apply only when the preferences object is null. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final String repeatModeName = prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        // Fallback order is the activity's playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: a missing key yields SEQUENTIAL, the fallbacks apply only
     * without preferences, and a stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves into the activity-private preferences the first fully visible row and, with a
     * playlist, its playback state name and current index. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        if (listLayoutManager != null) {
            // Save the position of the list
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, stored as 0; for example rows 4 to 9 fully visible
            // store 4.
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, pins or removes share, keeps or removes refresh and starts a spinner that
     * was asked for before the menu existed, then finishes through the base class
     * createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as an action with the share icon when the action is enabled,
        // and removed from the menu otherwise.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Without the refresh action the item is removed and refreshMenuItem cleared, so later
        // spinner calls only update the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is about to
        // open: SEQUENTIAL maps to shuffle_mode_off and any other shuffle mode to shuffle_mode_on;
        // ONE_TRACK and ALL_TRACKS map to their entries and any other repeat mode to
        // repeat_mode_off.
        final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            final SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();
            if (shuffleMenu != null) {
                final ShuffleMode shuffleMode = getShuffleMode();
                final int shuffleItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            final SubMenu repeatMenu = repeatModeMenu.getSubMenu();
            if (repeatMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item sets result; when it stays false the base class also receives the item,
     * which the shuffle entries rely on to update their checked state.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;  // Set to false so default handler will receive the same event

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry shows the no_current_track toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // Set to false so default handle will receive the same event and update checked item
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                // Set to false so default handle will receive the same event and update checked item
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;

            // Stop needs a connected service but is reported as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(intent);
                }
                result = true;
                break;

            // Share text comes from the first source that gives one: the service's now-playing
            // text, unless it equals no_track, followed by the URI of a remote current item; else
            // the activity's current item through getNowPlayingText; else the listening_to string
            // around the name TrackNames gives for currentTrackIndex. The text is sent with
            // ACTION_SEND as plain text.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String rawShareTitle = audioService.getNowPlayingText();
                    if (rawShareTitle != null
                            && rawShareTitle.length() > 0
                            && !rawShareTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, rawShareTitle);
                    }
                    // A remote item's URI is appended after a space, so a title with a remote item
                    // gives the wrapped title, a space, then the item's URI.
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                // getNowPlayingText already wraps its text in listening_to, so this fallback
                // mainly covers the service branch that produced nothing or a playlist with no
                // current row.
                if (shareText.length() == 0) {
                    final String trackName = TrackNames.getName(this, currentTrackIndex);
                    shareText = getString(R.string.listening_to, trackName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                result = true;
                break;

            case R.id.refresh:
                // Save list position and playlist state
                savePlaylistState();

                // Ask playlist manager to expand if needed
                requestPlaylistExpand();

                getAnalyticsPrefix();
                getString(R.string.Audio41034_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41034");
                Analytics.logAction("Audio", "Refresh", null);
                result = true;
                break;

        }

        // The base class runs only when no case claimed the item.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, the activity has a playlist, and the service's
     * playlist is the same one; AudioServiceReceiver ignores broadcasts while this is false, and
     * most control updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The group id of each entry carries the action and the item id carries the row index, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. Rows outside the playlist get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(
                    6,
                    index,
                    0,
                    R.string.audio_context_menu_track_info
            );
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, since setTrackAsSound refuses ringtones on a
        // device without a phone radio.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(
                    1,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone
                );
        }

        if (notificationSoundEnabled) {
            menu.add(
                    2,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
        }

        if (alarmSoundEnabled) {
            menu.add(
                    3,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
        }

        if (shareContextEnabled) {
            menu.add(
                    4,
                    index,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the row index from the item id and dispatches on the group id. An id of -1 and unknown
     * groups go to the base class; handled groups return true even when a guard skipped the
     * action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean result = true;

        Intent intent = null;
        switch(item.getGroupId()) {
            // The item is stored in pendingItem and progress dialog 3 is shown; preparing that
            // dialog in onPrepareDialog is what starts the fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // When settings can already be written the flow goes straight to the storage check;
            // otherwise it asks for write-settings access first, and onActivityResult resumes with
            // the storage check afterwards.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            // Builds the share text for the chosen row; an empty result falls back to the name for
            // currentTrackIndex, and missing row or playlist shows an error toast instead of
            // sharing.
            case 4:
                if (shareContextEnabled) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                final String rawShareTitle = TrackNames.getName(
                                        Audio41034.this,
                                        currentTrackIndex);
                                shareText = getString(R.string.listening_to, rawShareTitle);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(
                                Audio41034.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                            Audio41034.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download then play for a remote, non-live row: a PLAY intent naming this track,
            // playlist and manager prefix is wrapped in a PendingIntent for the cache side to fire
            // when the download ends, and carries a second PendingIntent that reloads
            // Audio41034_playlist.json. The bound cache service is used when present, otherwise a
            // DOWNLOAD intent with auto-play is sent.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents from
                            // being matched to earlier ones, since the system reuses a
                            // PendingIntent whose intent and request code are equal.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String trackTitle = audioItem.title;

                            intent = new Intent(
                                    "com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
                                    null,
                                    Audio41034.this,
                                    AudioService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41034_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", trackTitle);
                            }

                            // The load intent lets the PLAY request reload the saved playlist by
                            // file name.
                            final Intent loadIntent = Audio41034_PlaylistManager.createLoadIntent(
                                    Audio41034.this,
                                    "Audio41034_playlist.json");
                            final PendingIntent cacheIntent = PendingIntent.getService(
                                    Audio41034.this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", cacheIntent);

                            // Pending intent that starts playback once the download is done
                            final PendingIntent pendingIntent = PendingIntent.getService(
                                    Audio41034.this,
                                    requestCode,
                                    intent,
                                    0);

                            // Nothing is downloaded and an error toast is shown if the system
                            // returns no PendingIntent.
                            if ( pendingIntent != null ) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // No service connection, start the download through an intent
                                    intent = new Intent(
                                            "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsPrefix();
                                getString(R.string.Audio41034_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio41034");
                            }
                            else {
                                Toast.makeText(
                                        Audio41034.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Queues a download without auto-play; live streams and local items are skipped.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri);
                            }
                            else {
                                // No service connection, start the download through an intent
                                intent = new Intent(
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
                }
                break;

            // Cancel needs a bound cache service; unlike download and delete there is no intent
            // fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row through playTrack and log the same event.
            case 14:
                playTrack(itemId);
                getAnalyticsPrefix();
                getString(R.string.Audio41034_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41034");
                break;

            case 15:
                playTrack(itemId);
                getAnalyticsPrefix();
                getString(R.string.Audio41034_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41034");
                break;

            // Pause is sent only when the service plays this playlist and the row is its current
            // track; for other rows nothing happens.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio41034.this,
                                audioService.getClass()
                            );
                        startService(intent);
                    }
                }
                break;

            // Stop follows the same rule as pause: only for the current row of the playlist the
            // service plays.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio41034.this,
                                audioService.getClass()
                            );
                        startService(intent);
                    }
                }
                break;

            // Restart from zero: for the playing row the service seeks to 0 and the stored
            // progress is cleared; for other rows only the stored progress is cleared, which needs
            // the cache service. The list is redrawn only when one of these happened.
            case 18:
                boolean update = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        update = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        update = true;
                    }
                    if (update) {
                        final RecyclerView.Adapter trackAdapter = trackList.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service or, without a connection, through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            // No service connection, delete through an intent
                            intent = new Intent(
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

        return result;
    }

    /**
     * Records the request, then either acts at once or asks for storage write access. With access
     * already granted it calls setTrackAsSound, mapping request 1 to type 1, 2 to 2 and 3 to 4;
     * for example an alarm request with access granted calls setTrackAsSound(index, 4). Without
     * access it shows a rationale dialog when the system advises one, otherwise asks directly, and
     * the answer arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        // The rationale dialog's OK asks for the permission with pendingPermissionType as the
        // request code, so the answer maps back to the same request.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ) {

                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    // Both dialog buttons share this listener and are told apart
                                    // by which; any answer other than OK abandons the request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK
                                        ActivityCompat.requestPermissions(
                                                Audio41034.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        okListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Storage already allowed
            switch(requestCode) {
                // Types passed to setTrackAsSound are 1, 2 and 4, the values getSoundTypeName
                // accepts; the request codes 1 to 3 must be mapped before the call.
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share okListener, which reads the which argument; dismissing the dialog by
     * back or touch outside goes to cancelListener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener okListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps request 3 to sound type 4, as ensureStoragePermission does, and acts only when the
     * first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any answer, granted or not, including codes handed
        // to the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Always explains first through a dialog; OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult picks up from there. Cancel or dismissal
     * abandons the request.
     */
    private void ensureWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK
                                // Ask for Write Settings permission
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                settingsIntent.setData(
                                        Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                startActivityForResult(settingsIntent
                                        ,
                                        50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        // Ask for Write Settings permission
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * Before API 23 (M) apps cannot be denied this at runtime, so the method reports true there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    // Shows the collected track info on the UI thread
    void showTrackInfo(final AudioItem item, final ShoutcastInfo tgcInfo) {
        // The pending request is cleared on the calling thread; the dialog work itself is posted
        // to the UI thread.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 // The progress dialog is removed rather than dismissed, so it is
                                 // created anew for the next request.
                                 removeDialog(3);

                                 // Without stream data the title is the item title and the
                                 // shoutcast text stays empty, which hides that section in
                                 // onPrepareDialog.
                                 if (tgcInfo == null || tgcInfo == ShoutcastInfo.empty()) {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 }
                                 else {
                                     // With a song title, the item title and the song title are
                                     // separated by two line separators; for example item "X" and
                                     // song "Y" give "X", a blank line, then "Y".
                                     final String LS = System.getProperty("line.separator");
                                     if (tgcInfo.getSongTitle().length() > 0) {
                                         trackInfoTitle = item.title + LS + LS + tgcInfo.getSongTitle();
                                     }
                                     else {
                                         trackInfoTitle = item.title;
                                     }
                                     // Five lines follow, joined by line separators: online or
                                     // offline status, current and unique listeners, peak,
                                     // maximum, and bitrate.
                                     trackInfoShoutcast = "";
                                     trackInfoShoutcast += getString(tgcInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                     trackInfoShoutcast += LS;
                                     trackInfoShoutcast += getString(R.string.metadata_current_listeners, tgcInfo.currentListeners, tgcInfo.uniqueListeners);
                                     trackInfoShoutcast += LS;
                                     trackInfoShoutcast += getString(R.string.metadata_peak_listeners, tgcInfo.peakListeners);
                                     trackInfoShoutcast += LS;
                                     trackInfoShoutcast += getString(R.string.metadata_max_listeners, tgcInfo.maxListeners);
                                     trackInfoShoutcast += LS;
                                     trackInfoShoutcast += getString(R.string.metadata_bitrate, tgcInfo.bitrate);
                                 }
                                 // Artist, album and year are set empty, so onPrepareDialog hides
                                 // those sections; the description comes from the item and the
                                 // scroll starts at the top.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;

                                 // showDialog(2) goes through onPrepareDialog, which fills the
                                 // dialog from the fields just set.
                                 showingTrackInfo = true;
                                 showDialog(2);

                                 // The log records whether the item's URI differs from the last
                                 // bad page.
                                 final boolean valid = isNewTrackPage(item.uri);
                                 if (valid) {
                                     Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                                 }
                                 else {
                                     Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                                 }
                            }
                    }
            );
        }
    }

    /**
     * False for a null URL or the one stored as the last bad page; any other URL counts as new.
     */
    private boolean isNewTrackPage(final String url) {
        return (url != null && !url.equals(lastBadPageHtml));
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the info dialog built around trackInfoView, and closing it by OK or cancel
        // clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel also
        // cancels the running task; any other id goes to the base class.
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final DialogInterface.OnClickListener OnClick =
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface di,
                                                                    final int i) {
                                                    showingTrackInfo = false;
                                                }
                                            };
                final DialogInterface.OnCancelListener OnCancel =
                                            new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(final DialogInterface di) {
                                                    showingTrackInfo = false;
                                                }
                                            };

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, OnClick)
                        .setOnCancelListener(OnCancel)
                        .create()
                ;
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling does nothing more when no task is running, which leaves the dialog to
                // be removed by showTrackInfo.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each optional section has a heading, a line and a text view shown only when
     * its string is non-empty and set to GONE otherwise; the title always shows, with a
     * placeholder when empty. For dialog 3, preparing the progress dialog is what starts the
     * fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // A dialog reopened after showingTrackInfo was cleared keeps whatever it showed
                // before.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // Title
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title is replaced by the track_has_no_title string.
                if (titleText != null ) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description below all follow the same
                // show-when-non-empty rule.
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

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        // The scroll is posted so it runs after layout, when the text has its
                        // final height; scrolling before that would be limited by the old content
                        // height.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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

                break;
            // Starts the fetch for pendingItem. Live streams get a metadata download unless their
            // URL is the last bad page; assets are read through an asset file descriptor; other
            // items go through FileInfoLoader. Each asynchronous path returns early and reports
            // through its listener.
            case 3:
                final AudioItem item = pendingItem;
                // A missing item is reported on the UI thread and the dialog is left as it is.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio41034_ShowTrackInfoMissingItem(Audio41034.this));
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                // A stream whose URL equals the last bad page is shown at once without stream data
                // instead of downloading the page again.
                if (item.type.isLiveStream()) {
                    final String url = item.uri;
                    final boolean valid = isNewTrackPage(url);
                    if (valid) {
                        // Download and parse the track info page
                        pendingItem = item;
                        final Audio41034_TrackInfoMetadataListener listener = new Audio41034_TrackInfoMetadataListener(
                                this,
                                item);
                        final MetadataTask downloader = new MetadataTask(listener);
                        pendingTask = downloader;
                        downloader.execute(url);
                        return;
                    }
                    else {
                        // Same page as the last bad one, show the item without stream info
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Grab the file metadata, possibly slow
                    pendingItem = item;
                    // The listener receives the item's metadata when the task finishes; the same
                    // listener serves assets and files.
                    final Audio41034_TrackInfoStreamListener listener = new Audio41034_TrackInfoStreamListener(this, item);
                    // Assets need an AssetFileDescriptor because they are not ordinary files on
                    // disk.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example "a.mp3" with folder "f" opens "f/a.mp3". Without a playlist
                            // no folder is applied.
                            final String folder = playlist != null ? playlist.folder : null;
                            if ( folder != null && !"".equals(folder) ) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed, since it needs an uncompressed byte range; both
                            // cases reach the catch below.
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                            return;
                        }
                        catch(IOException exc) {
                            // On failure the pending request is cleared before the failure
                            // runnable is posted, so a later request can start cleanly.
                            exc.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            // Report the failure on the UI thread
                            if ( handler != null ) {
                                handler.post(new Audio41034_ShowTrackInfoFailure(this, item));
                            }
                        }
                    }
                    else {
                        // Other items are loaded by URI in the background.
                        final FileInfoLoader loader = new FileInfoLoader(listener);
                        pendingTask = loader;
                        loader.execute(item.uri);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request 50 returns from the write-settings screen. canWriteSettings is checked again instead
     * of using resultCode; with access and a pending request the flow continues to the storage
     * check, and without access the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Other request codes only reach the base class.
        if (requestCode == 50) {
            if(canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a device reporting
     * PHONE_TYPE_NONE counts as having none.
     */
    private boolean hasTelephony() {
        boolean result = false;
        final TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // For example a tablet without a phone radio reports PHONE_TYPE_NONE, so the ringtone
        // entry is not offered.
        if ( mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
            result = true;
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and for ringtones (type 1) a phone radio; each failure shows a toast and stops. On
     * success SetRingtoneService is started with the item, the playlist folder and the type, and
     * reports back by broadcast.
     */
    private void setTrackAsSound(final int index, final int type) {
        // Storage must be mounted because the sound is written through external storage by the
        // service.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(
                                Audio41034.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // any device.
                    if ( !hasTelephony() && type == 1 ) {
                        Toast.makeText(
                                Audio41034.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // The folder is passed with the item so the service can resolve relative asset
                    // paths the same way onPrepareDialog does.
                    final Intent intent = new Intent(Audio41034.this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(
                            Audio41034.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(
                        Audio41034.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                    Audio41034.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Accepts only the sound types 1, 2 and 4 used by setTrackAsSound; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int id) {
        String name;
        switch(id) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + id);
        }
        return name;
    }

    /**
     * Builds a share line from the item: the title with album, artist and year in parentheses when
     * present, then a remote item's URI. For example title "T", album "A", no artist, year "Y"
     * gives "T (A, Y)"; artist "R" alone gives "T (R)". Without a title only the URI is used, and
     * without either the text is empty; the result is always wrapped in listening_to.
     */
    private String getNowPlayingText(final AudioItem item) {
        String playingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title = item.title;
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // The URI is appended only for remote items, after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                playingText = title;
            }
            else {
                // An item with no title falls back to its URI alone, without the parenthesised
                // details.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    playingText = item.uri;
                }
            }
        }
        // The wrap happens even for an empty text, so callers always get the listening_to format
        // around whatever was built.
        playingText = getString(R.string.listening_to, playingText);
        return playingText;
    }

    /**
     * Play always sends the play action for the playlist's current row; pause and stop go to the
     * service; previous and next go to the service only while it plays this playlist, and
     * otherwise just move the local current row and redraw. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play needs the connected service; without it the tap does nothing.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The playlist is handed over first, so TRACK_INDEX refers to it; without a playlist
            // index 0 is sent.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            startService(intent);

            getAnalyticsPrefix();
            getString(R.string.Audio41034_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio41034");
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev) {
            // Without the service on this playlist, moving backwards only changes the list's
            // current row, which the redraw shows; nothing starts playing.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    // Reset the list view adapter
                    final RecyclerView.Adapter trackAdapter = trackList.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio41034.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    // Reset the list view adapter
                    final RecyclerView.Adapter trackAdapter = trackList.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio41034.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toast text is passed along so setShuffleMode shows the new state.
            final ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap advances one step; for example a tap while ONE_TRACK is stored switches to
            // ALL_TRACKS and shows repeating_all_songs.
            final RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }



//-------------------------------------------------------------------------------------------------
// Animation
//-------------------------------------------------------------------------------------------------
    private void startRefreshProgress() {
        // The expanded action view of the refresh item serves as the spinner; without the item
        // only the flag is set.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // Save starting state so it can be started once the menu exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapsing works only once the menu exists; the flag is cleared in every case so a later
     * onCreateOptionsMenu does not start the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }



//-------------------------------------------------------------------------------------------------
// User interface
//-------------------------------------------------------------------------------------------------
    private void updatePlaybackUi() {
        // The seek bar is fetched anew on each call, and nothing happens when the layout has none.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar == null ) { return; }

        // Without the service, or with the service on another playlist, every control is reset to
        // the idle state, the blink timer restarted and the list redrawn.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetBlink();

            final RecyclerView.Adapter trackAdapter = trackList.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.notifyDataSetChanged();
            }
            return;
        }

        // From here the service plays this playlist, so the seek bar accepts user input.
        seekBar.setEnabled(true);

        // Range and position are taken from the service only when it has a track; otherwise the
        // bar is put back to 0.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is fetched from the service only when none is shown yet or it still reads
            // no_track, so a title set by a broadcast is not overwritten.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                final String statusText = audioService.getNowPlayingText();
                setTrackTitle(statusText);
            }

            final int current = audioService.getPosition();
            if (current != -1) {
                seekBar.setProgress(current);
                setCurrentTime(TimeFormat.format(current));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            final int total = audioService.getDuration();
            if (total != -1) {
                setTotalTime(TimeFormat.format(total));
            }
            else {
                setTotalTime("0:00");
            }

            // The progress loop is started only while the service is playing; progressUpdater
            // stops itself when it is not.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // A user drag seeks the service only while it plays this playlist; the time label follows
        // the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int position,
                                                final boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            // Only seek if we are playing this playlist
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormat.format(position));
                    }
                }
            }
        });

        // Play and pause visibility follows the service's playing state, filtered again by
        // isPlayingPlaylist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Looks up the seek bar if needed and sets both it and the time label back to zero.
     */
    private void resetSeekBarToZero() {
        if ( seekBar == null ) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands the playlist from the playlist manager to the audio service, keeping the current track
    private void setPlaylistFromManager(final Playlist newPlaylist) {
        // With a service playlist that is a different object from the activity's, the new playlist
        // is adopted only if it describes the same playlist; its current row is then taken from
        // the service, or, when the service's index does not point at the item it is playing,
        // looked up by item and then by URI. Example: the service reports index 5 but plays an
        // item found at 7 in the new list, so row 7 becomes current.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the activity's own playlist, no index matching is
                // needed and only the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // An index of -1 or one pointing at a different item than the one playing
                    // triggers the lookup; a current item of null leaves -1, which isValidIndex
                    // rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new playlist reflects whether the service is
                // playing, paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager to load Audio41034_playlist.json, accepting a stored copy no older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
     * to an expand.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent launchIntent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.action.LOAD",
                null,
                Audio41034.this,
                Audio41034_PlaylistManager.class);
        launchIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41034_playlist.json");
        launchIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(launchIntent);
    }

    /**
     * The activity's playlist is published to the manager before the SAVE intent is sent, so the
     * save writes this instance.
     */
    private void savePlaylist() {
        final Intent launchIntent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.action.SAVE",
                null,
                Audio41034.this,
                Audio41034_PlaylistManager.class);
        launchIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41034_playlist.json");
        Audio41034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(launchIntent);
    }

    /**
     * Pause is visible only when playing is true and the service plays this playlist; play is
     * visible otherwise, so at most one of the two shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean visible;
        if ( playing && isPlayingPlaylist() ) {
            visible = true;
        }
        else {
            visible = false;
        }

        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( visible ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( visible ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode show the plain shuffle icon in the secondary tint; SHUFFLE
     * keeps the current icon and switches it to the primary tint.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE does not set a drawable, so the icon from the layout or the last
                // SEQUENTIAL call stays.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any unknown mode show the repeat icon in the secondary tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both in the primary tint.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is told apart from ALL_TRACKS by the icon, since both use the primary
                // tint.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.
                                    resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set when the cache service connects; the context-menu actions use it directly when it is
     * present and fall back to intents otherwise.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask pendingCacheTask;

    /**
     * Reconciles the cache service's records with the files on disk and with the player's state in
     * the background, then redraws the list if any record changed. activity must be set before
     * execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list this task reads and updates.
         */
        Audio41034 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list as it is.
            Boolean updated = (Boolean)result;
            if (isCancelled()) {
                return;
            }
            if (updated && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object[] myobj) {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the scan takes effect on
                // the next run.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                // Without the player service there is no current item, so only the file checks run
                // and the result is returned right after the scan.
                if (activity.audioService == null) {
                    int savedInstance = activity.playlist.size();
                    int i = 0;
                    while (i < savedInstance && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            i++;
                            continue;
                        }
                        final String url = item.uri;
                        // Rows whose cache entry is not ready are skipped for the file checks.
                        if (activity.cacheService.isReady(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean exists = false;
                                if (cacheEnabled && activity.cacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            }
                            else {
                                // A record in DOWNLOADED state without the downloaded flag is
                                // repaired one way or the other, and either way counts as an
                                // update.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                            exists = true;
                                        }
                                    }
                                    if (exists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                        i++;
                    }
                    return new Boolean(updated);
                }
                // When the service plays another playlist, AudioItem.empty() stands as the current
                // item, so no row matches it.
                final boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // Each row is compared with the current item, which decides which playback mark it
                // may keep.
                AudioItem currentItem = (matches ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int savedInstance = activity.playlist.size();
                int i = 0;
                while (i < savedInstance && !isCancelled()) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        i++;
                        continue;
                    }
                    final String url = item.uri;
                    final boolean sameAsCurrent = item.isSameAs(currentItem);
                    if (activity.cacheService.isReady(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            boolean exists = false;
                            if (cacheEnabled && activity.cacheService != null) {
                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                    exists = true;
                                }
                            }
                            if (!exists) {
                                activity.cacheService.setDownloaded(url, false);
                                updated = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = false;
                            if (cacheEnabled && activity.cacheService != null) {
                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                    exists = true;
                                }
                            }
                            if (exists) {
                                activity.cacheService.setDownloaded(url, true);
                            }
                            else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                        // With auto-download on, a queued remote row that is not a live stream is
                        // asked to download; otherwise a PLAYING or STREAMING mark on a row that
                        // is not the current one becomes STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if (autoCache && state == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                activity.cacheService.requestDownload(item.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameAsCurrent)) {
                            // Clearing stale marks keeps at most the current row shown as playing
                            // or streaming.
                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }
                    // The current row of the playing playlist gets STREAMING or PLAYING while the
                    // player plays, PAUSED while it is paused.
                    if (matches && sameAsCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        }
                        else {
                            // A current row that is neither playing nor paused keeps its state and
                            // does not count as an update.
                            i++;
                            continue;
                        }
                        updated = true;
                    }
                    i++;
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return new Boolean(updated);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single toast gets the new text and is
     * shown again.
     */
    private void showToast(final String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The label is looked up on first use and cached in totalTimeView.
     */
    private void setTotalTime(final String time) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if ( titleView == null ) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if ( titleView != null ) {
            titleView.setText(title);
        }
    }

    /**
     * Runs only once the time label has been looked up; it starts the timer and makes the label
     * visible, so a tick that hid it does not leave it hidden.
     */
    private void resetBlink() {
        if ( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }





//-------------------------------------------------------------------------------------------------
// Information
//-------------------------------------------------------------------------------------------------
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }



//-------------------------------------------------------------------------------------------------
// Event receivers
//-------------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service plays this activity's playlist. State changes
         * update the buttons, title, seek bar and blink timer; position broadcasts move the seek
         * bar; now-playing text updates the title; errors replace the title with the message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are dropped so they do not overwrite this screen's
            // controls.
            if (!isPlayingPlaylist()) { return; }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String state =
                        intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                final int playerType =
                        intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE",
                                0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            final String statusText =
                                    audioService.getNowPlayingText();
                            setTrackTitle(statusText);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks a real title but leaves the no_track text in place.
                    case Stopped:
                        resetSeekBarToZero();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updatePlaybackUi, which also restarts the progress
                    // loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused stops the blink timer, the same step the service connection takes for
                    // a paused service.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if ( blinkTimer != null ) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row state follows the player.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, which resets the bar and label when it is
                // missing.
                if ( seekBar != null ) {
                    final int position =
                            intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText =
                        intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is stopped and a real title is
                // shown, the title is blanked instead, matching the Stopped branch above.
                if (playingText == null
                        || playingText.length() == 0)
                {
                    playingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            playingText = "";
                        }
                    }
                }
                setTrackTitle(playingText);
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                // This local shadows the field; setTrackTitle still stores the message in the
                // field.
                String statusText =
                        intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if ( statusText != null ) {
                    setTrackTitle(statusText);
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
            final String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the activity's, keeps
     * the persisted modes, is handed to the service and shown; a failed load falls back to an
     * expand; an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it tells whether the service was on
                // the old playlist or had none; only then is the service given the new one below.
                final boolean samePlaylist =
                    (
                        audioService != null
                        &&
                        (
                            audioService.getPlaylist() == null
                            ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    );

                // The modes are read before the swap because the getters fall back to the current
                // playlist when preferences are unavailable.
                final RepeatMode oldRepeatMode = getRepeatMode();
                final ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager keeps the loaded playlist in a static slot, which is read here and
                // becomes the activity's playlist.
                final Playlist loadedPlaylist = Audio41034_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    setPlaylistFromManager(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    // Hands the new playlist to the service again when it was on the old one, even
                    // after setPlaylistFromManager.
                    if ( samePlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if ( blinkTimer != null ) {
                                blinkTimer.stop();
                            }
                        }
                    }

                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is built again by expanding the resource
                // arrays.
                requestPlaylistExpand();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same order as the load branch: compare with the old playlist before swapping in
                // the expanded one.
                final boolean samePlaylist =
                    (
                        audioService != null
                        &&
                        (
                            audioService.getPlaylist() == null
                            ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    );

                final RepeatMode oldRepeatMode = getRepeatMode();
                final ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio41034_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    setPlaylistFromManager(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ( samePlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whenever an expand result arrives, even if the manager has no
                // playlist to offer.
                stopRefreshProgress();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41034.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName =
                    intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf throws.
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        // Only an expand error affects this screen, by stopping the spinner; load
                        // and save errors are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            break;
                    }
                }
            }

        }
    }
}
