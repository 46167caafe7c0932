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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. Most work reacts to lifecycle callbacks, service
 * connections and broadcasts, so the fields below carry state between those callbacks rather than
 * being set up in a single pass.
 */
public class Audio239665 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean autoStartEnabled = true;
    /**
     * One helper shared by every instance of this activity, because the field is static.
     * isActivityEnabled asks it whether the activity is enabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Managed dialog id for the finished track-info dialog, which onCreateDialog builds and
     * onPrepareDialog fills from the trackInfo* fields.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Managed dialog id for the indeterminate "getting track info" progress dialog. Preparing this
     * dialog is what starts the metadata task.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, which is matched in onActivityResult. It
     * must stay distinct from 1, 2 and 3, the codes that the permission requests reuse for
     * ringtone, notification and alarm.
     */
    static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Intent extra naming a track index to start playing once the service is connected. A missing
     * extra reads as -1, meaning no automatic start.
     */
    static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in
     * onCreate. KEY_GETTING_TRACK_INFO stores the AudioItem itself, and its presence on restore
     * means a metadata fetch was under way.
     */
    static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String KEY_BAD_7_HTML = "LastBad7Html";
    static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Background color last passed to applyColors, applied to the controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It survives rotation through the Bundle, and
     * refreshPlaybackUi and the receivers compare it with the no_track string to decide whether to
     * replace the title.
     */
    private String statusText;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only null fields, and onStop unregisters and nulls them, so a start/stop cycle never
     * registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    // Started services
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection. While it is null, cache actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * True between cache service connection and onStop or disconnection. onStop unbinds only when
     * it is set.
     */
    private boolean cacheServiceBound;

    // Track information task and views
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, captured when state is saved and reapplied in
     * onPrepareDialog after the view lays out.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog contents. onPrepareDialog hides any section whose string is null or empty,
     * so an empty string here means "do not show".
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * because onPrepareDialog reads it to pick the loader, and it is cleared when the info arrives
     * or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    private TrackInfoTask trackInfoLoader;
    /**
     * Compared with a track's uri in hasChangedHtml. It is volatile so that a value written on one
     * thread is seen by the others.
     */
    volatile String lastBad7Html;

    // Playlist fields
    protected RecyclerView playlistView;    // The list of audio items
    /**
     * Layout manager for the playlist. saveListState reads the first fully visible row from it,
     * and updatePlaylistAdapter scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It may be the very instance the AudioService holds, after
     * onServiceConnected or syncServicePlaylist, so changes to it can also change what the service
     * plays.
     */
    private Playlist playlist;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track list needs the playlist manager to expand it, as decided by
     * Playlist.isExpandable on the track type and file arrays.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the service and the playlist are ready. onCreate sets
     * it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Refresh item from the inflated options menu, or null when the menu has no refresh item or
     * has not been created yet.
     */
    private MenuItem refreshMenuItem;

    // Set while the configuration is being retained
    private boolean configRetained;

    // State of track info being displayed
    boolean showingTrackInfo;

    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Initial settings
    int currentIndex = -1;
    /**
     * Index from EXTRA_AUTOPLAY_TRACK that is still waiting to be played. It is reset to -1 as
     * soon as either updatePlaylistAdapter or onServiceConnected has handled it.
     */
    private int autoPlayTrack = -1;

    // For requesting permission to set sounds
    private int pendingRequestType = -1;
    /**
     * Ringtone request kept across permission dialogs and the settings screen. The type is 1 for
     * ringtone, 2 for notification and 3 for alarm, and -1 in either field means nothing is
     * pending.
     */
    private int pendingTrackPosition = -1;

    // Control colors
    private int activeColor = 0xdfffffff;
    /**
     * Tint for controls in their "off" state. applyThemeColors derives it from the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Player type preference, re-read in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so that quick toggles replace the shown text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * serviceBound becomes true once audioConnection reports a connection. bindRequested becomes
     * true as soon as bindService is called, so onStop unbinds even if the connection has not
     * arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the per-track context menu. With these values only the share entry is added
     * next to track info, and the sound-setting cases in onContextItemSelected also check these
     * flags before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkState = false;

    /**
     * Handler on the thread that creates the activity. showTrackInfo and the fallback paths post
     * to it so that dialog work runs there even when a task callback arrives elsewhere.
     */
    private final Handler handler = new Handler();
    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks before setCurrentTime has looked up the view do nothing. Each tick shows or
            // hides the current time and then flips blinkState, so consecutive ticks alternate
            // visible and invisible.
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Rotation of the default display at creation, or -1 if there was no display.
     */
    private int displayRotation = -1;

    @Override
    protected final boolean isActivityEnabled()
    {
        // Delegates to the shared helper with the fixed key "none".
        return activityHelper.isEnabled(this, "none");
    }

    /**
     Returns the classes of all audio activities.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     Returns the string that appears in the title bar of the activity.
     */
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio239665_activity_title);
    }

    /**
     Sets the content view of this activity.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * The empty body replaces whatever the base class does when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Inflates and wires the controls, restores saved state, then either builds the playlist here
     * or asks the playlist manager for it. The service binding is left to onStart. When the
     * manager is already loading or expanding, no second request is sent and the result arrives
     * later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle instanceState)
    {
        super.onCreate(instanceState);
        // Must be set before onStart, which uses it to register the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239665_activity_title);

        // Initialize the player controls.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is present only on the first inflation. With NO_ID, the inflated root keeps the
        // id from its own layout instead of taking one from the stub.
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlsView = controlStub.inflate();
            // inflate() normally returns the new view, so the null branch only hides the stub.
            if (controlsView == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }
        // The button fields start out null. The same lazy lookup appears in
        // setPlayPauseVisibility, so whichever runs first fills them in.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Set adapter to list view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's size, which lets adapter updates skip a
        // full relayout.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // True when a track-info fetch was in progress before recreation. It is used to pick the
        // playlist max age below.
        boolean gettingTrackInfo = false;

        // Get previous state if available.
        if (instanceState != null)
        {
            // Restores the fields that onSaveInstanceState wrote. Missing booleans read as false
            // and missing strings as null, so a Bundle from an older save degrades to "nothing
            // showing".
            showingTrackInfo = instanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBad7Html = instanceState.getString(KEY_BAD_7_HTML);
            // A non-null item means the progress dialog was up. The managed dialog is restored and
            // onPrepareDialog starts a fresh fetch for this item.
            pendingTrackInfoItem = instanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            // The trackInfo* strings are restored even when the dialog is closed, because
            // onPrepareDialog reads them when the restored dialog is shown again.
            trackInfoTitle = instanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = instanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = instanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = instanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = instanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = instanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = instanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = instanceState.getString(KEY_STATUS_TEXT);
            // Puts the last title back on screen right away. The service connection may overwrite
            // it later.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // These three flags are saved so that a rotation during a refresh keeps the spinner
            // and the refresh item.
            startProgressWhenReady = instanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = instanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = instanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Get extras passed in the Intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // The notification flag is read but not kept.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Cleared on every creation. Only the automatic-start path via autoPlayTrack can trigger
        // playback from this launch.
        startPlaybackPending = false;

        // Now load playlist. If a thread is already loading or expanding the playlist, don't start a new one.
        if (!Audio239665_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists are loaded through the manager. The refresh action is enabled
            // because the list can be fetched again.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239665_track_types,
                R.array.Audio239665_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 while track info is showing or being fetched, otherwise 86400000 ms, which is
                // one day. The value goes to the manager as MAX_AGE_MILLISECS.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylistFromFile(maxAge);
            }
            else
            {
                // The playlist is not expandable, so it can be built directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path, loadMode, modes and id are used in expandPlaylist, which keeps a
                // directly built playlist and an expanded one recognisable as the same playlist.
                expander.path = "Audio239665/playlist_351623_214224_239665";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio239665_track_files,
                    R.array.Audio239665_track_titles, R.array.Audio239665_track_descriptions,
                    R.array.Audio239665_track_types);
                // The shuffle and repeat modes come from the saved preferences, so the list starts
                // in the user's last mode.
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                updatePlaylistAdapter();
            }
        }
        else
        {
            // The manager is busy, so its pending result will supply the playlist. On a fresh
            // creation the flags are recomputed here; on recreation they have already been
            // restored from the Bundle.
            if (instanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239665_track_types,
                    R.array.Audio239665_track_files);
            }

            // Shows the spinner, or records the request until the menu exists, while an expansion
            // is running.
            if (Audio239665_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Use the media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is read here. The display can be null, and then the field keeps -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks for the theme's own colors. applyColors can later repaint with overrides.
        applyThemeColors(-1);
    }

    /**
     * Works out activeColor and inactiveColor, then tints each control that exists. Play, pause,
     * prev, next and the time and title labels use the active color; the shuffle and repeat
     * indicators start with the inactive one, and updateShuffleIcon and updateRepeatIcon later
     * switch them to the active one when a mode is on.
     */
    private void applyThemeColors(int primaryColor)
    {
        int resId;

        // -1 is the "use the theme" sentinel, so opaque white, whose int value is also -1, also
        // selects the theme text color.
        if (primaryColor == -1)
        {
            // When primary color is not overridden, take it from the current toolbar theme.
            resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            activeColor = primaryColor;
        }

        // Without a toolbar theme, both colors stay equal and the indicators look the same on and
        // off.
        inactiveColor = activeColor;

        // The secondary color is derived from the toolbar theme and the chosen active color.
        resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the tint.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here. A later mode update recolors them.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     Applies custom theme colors.

     @param backgroundColor   The background color of the controls, or -1 to keep the current one.
     @param primaryColor      The active/primary color, or -1 if the default theme color should be used.
     */
    @Override
    protected final void applyColors(int backgroundColor, int primaryColor)
    {
        // -1 leaves the controls background as it is.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // The primary color is applied last, so the indicator tints are recomputed from it.
        applyThemeColors(primaryColor);
    }

    /**
     * Builds "audio_event" by lower-casing "Audio" and adding the suffix.
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the receivers for this visible period, then refreshes the
     * controls. If the audio service is not yet connected, the refresh shows the "no track" state,
     * and onServiceConnected refreshes again once the binder arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Check latest preferences in case they have changed
        streamType = PodcastPreferences.getPlayerType(this);

        // The guard prevents a second bind while a connection is active or pending. onStop clears
        // both flags, so each start after a stop binds again.
        if (!serviceBound && !bindRequested)
        {
            // Start and bind the AudioService.
            bindRequested = true;
            // Binding with the START action and player type 0 identifies the request to
            // AudioService. BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, but its connection is tracked
            // separately through cacheServiceBound.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, position, now-playing text, track and error broadcasts from AudioService
        // all go to AudioServiceReceiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioBroadcastFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            audioBroadcastFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioBroadcastFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            audioBroadcastFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            audioBroadcastFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            // An intent filter matches only when every category of the intent is in the filter.
            // Adding DEFAULT lets broadcasts that carry no category or that carry DEFAULT through.
            audioBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioBroadcastFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneBroadcastFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            setRingtoneBroadcastFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            setRingtoneBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneBroadcastFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Refresh the current track and time text display, and the play/pause icons
        refreshPlaybackUi();
    }

    /**
     * Runs only when coming back from stopped. For an expandable playlist it checks the manager's
     * last status: after an expansion the list is expanded again, and after a save the file is
     * loaded again if it is older than one day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Directly built playlists have nothing to refresh, so the ad refresh also happens only
        // here.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio239665_PlaylistManager.getStatus(this);
            // Returns early, so an expanded playlist is not also reloaded from file in the same
            // restart.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // The load goes out as a LOAD intent. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes
            // back to PlaylistManagerReceiver.
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Playlist was saved previously: start checking for an update.
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the scroll and playback position on every pause, so updatePlaylistAdapter can restore
     * them on the next load.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // saveListState writes to the activity-private preferences file that updatePlaylistAdapter
        // reads.
        saveListState();
        configRetained = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down everything onStart set up, in the reverse direction. The playlist is saved first,
     * while the service references are still available.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so a second write of the
        // same file is not queued.
        if (playlistExpandable && !Audio239665_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // cancel(true) may interrupt the background thread. The loop in the task also stops at its
        // next isCancelled() check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested alone is enough to unbind, because bindService has already registered the
        // connection even if onServiceConnected has not run yet.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache connection is released only if it actually connected.
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Unregistering here means no broadcast touches the views while the activity is stopped.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes refreshPlaybackUi look them up again. A null trackTitleView forces
        // the title to be rewritten, and a null seekBar stops progressUpdater from rescheduling
        // itself.
        trackTitleView = null;
        seekBar = null;
        // Restores the time label's visibility as well as stopping the blinker, so the next start
        // does not begin with the time hidden.
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * Cancels any running metadata fetch and drops the service reference before the activity goes
     * away. The binding itself has already been released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        // Cancelling stops the task's callbacks from showing dialogs on a finished activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clearing the item stops a later onPrepareDialog from restarting the fetch.
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate restores. The order does not matter, but each key written here
     * needs a matching read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, so that on restore a null value means no fetch was
        // in progress.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing.
        // Otherwise the last captured value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The info strings are saved even when the dialog is closed, so a dialog that reopens
        // after recreation has its text.
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState)
    {
        super.onRestoreInstanceState(instanceState);

        // See onCreate for where the state variables are restored
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it as JSON
     * afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both
     * stop the spinner started here.
     */
    private void expandPlaylist()
    {
        // The application context is used so the request does not hold on to this activity.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239665_PlaylistManager.class);

        // Hand the playlist stub to the playlist manager before it is expanded.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // These settings match the directly built playlist in onCreate, so the manager starts from
        // a stub with the same path, modes and id.
        expander.path = "Audio239665/playlist_351623_214224_239665";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio239665_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the extras needed to create the stream playlist
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239665_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239665_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239665_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239665_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239665_playlist.json");
        // With SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED does not need to call savePlaylist,
        // while PLAYLIST_LOADED does.
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The manager reads the stub from its static slot, so setCurrentPlaylist must run before
        // this call.
        startService(intent);

        // Shows the spinner, or defers it until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, creating the adapter the first time. It then
     * restores the saved scroll row and starts any automatic playback that was waiting for the
     * playlist. Both PlaylistManagerReceiver and onCreate call it once playlist is set.
     */
    private void updatePlaylistAdapter()
    {
        if (playlistView == null)
        {
            return;
        }
        // The adapter is created once. Later playlists reuse it through setPlaylist, which keeps
        // the RecyclerView's existing adapter.
        if (playlistView.getAdapter() == null)
        {
            // Create the audio item adapter and set it to the list view
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239665));
        }
        else
        {
            // Otherwise, just update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences opens a file private to this activity. It is separate from the getPrefs()
        // file that holds the play modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The row written by saveListState, or 0 for a first run.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Automatic playback needs both a playlist and a connected service. When the service is
        // missing, onServiceConnected applies the same rules later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is idle or paused on another playlist. For
                // example, with autoPlayTrack 3 and the service paused on this same playlist,
                // nothing restarts, but the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // Clearing the index makes the request run at most once.
                autoPlayTrack = -1;

                // Automatic start has been handled: clear the pending flag
                startPlaybackPending = false;
            }
            else if (startPlaybackPending)
            {
                // Same rule as for autoPlayTrack, applied to track 0.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Row taps play the tapped row and log a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        eventName();
        getString(R.string.Audio239665_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239665");
    }

    /**
     * Selects the track in the activity's playlist and, if the service is available, hands the
     * service the whole playlist and a play intent for this index. Without a connected service
     * only the selection changes.
     */
    private void playTrack(int position)
    {
        // The current index is set even when nothing can be played, so the list highlight and
        // later play-button taps use this row.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so a position outside the adapter's range gives null
        // and nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // Set the playlist first
            audioService.setPlaylist(playlist);
            // Starts from the beginning with auto-play off, so playback begins with this track
            // rather than a saved position.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start the playback service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service reads the track index from this extra.
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
            startService(intent);

            // Force refresh of the title
            trackTitleView = null;

            // audioService can be non-null while serviceBound is false, after
            // onServiceDisconnected. Rebinding with the same play intent restores the connection,
            // and onServiceConnected then refreshes the controls.
            if (!serviceBound)
            {
                // Bind the AudioService
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Otherwise, refresh the UI
            refreshPlaybackUi();
        }
    }

    /**
     * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode everywhere it is kept: the service, the playlist, the indicator icon
     * and the preference file. It then shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage)
    {
        // The service may hold a different playlist instance, so it is told directly.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        // The icon follows the requested mode even when neither the service nor a playlist is
        // present.
        updateRepeatIcon(repeat);

        // Saved so that getRepeatMode and a later onCreate pick the same mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously. getRepeatMode in the same pass therefore sees the
                // new value.
                edit.commit();
            }
        }

        // null or empty message means no toast, as used by the menu paths.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist, then to the service's playlist, updates
     * the icon, and saves the mode. Switching to SHUFFLE reorders each distinct playlist object
     * once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;

            // Only turning shuffle on reorders the list. Going back to SEQUENTIAL changes just the
            // mode.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist is read separately because it can be another object.
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        // When the service and the activity share one instance, the mode is already set and the
        // list already reshuffled, so only the mode assignment repeats.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffle;
            // Don't shuffle again if the service shares this playlist instance
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.equals(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffle.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the repeat mode from the preference file, with OFF as the default when the key is
     * absent. The fallbacks to the playlist and the service apply only when no preferences object
     * is available. Enum.valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Stored as the enum name by setRepeatMode.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Reached only without preferences. The order is playlist, then service, then OFF.
        if (repeat == null)
        {
            // Default to the playlist setting
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else
            {
                // Or now-playing setting if there's no playlist
                if (audioService != null)
                {
                    repeat = audioService.getRepeatMode();
                }
                else
                {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeat;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode. SEQUENTIAL is the default when the key is
     * absent, and an unknown stored name throws IllegalArgumentException from Enum.valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Stored under PLAYLIST_MODE by setShuffleMode.
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null)
        {
            // Default to the playlist setting
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else
            {
                // Or now-playing playlist setting if there's no playlist
                if (audioService != null)
                {
                    shuffle = audioService.getShuffleMode();
                }
                else
                {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    /**
     * Saves the scroll row, and the playlist's playback state and current track, to the
     * activity-private preferences. Nothing is written before the layout manager exists.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The first row fully on screen. NO_POSITION, for example with an empty list, becomes
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            // The same file that updatePlaylistAdapter reads listIndex from.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null)
                {
                    // List view state
                    prefEditor.putInt("listIndex", listIndex);

                    // Playing state of the playlist
                    if (playlist != null)
                    {
                        // The state is stored by enum name, alongside the current index, which may
                        // be -1 when no track is selected.
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    prefEditor.commit();
                }
            }
        }
    }

    // region Options menu methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the menu from the layout, then keeps or removes share and refresh according to
        // the flags. It finishes through the base class's createOptionsMenu with the same
        // inflater.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With share enabled, the item is kept and shown as an action with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                // The inner null check repeats the outer one, so both setShowAsAction calls run
                // together with the icon change.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Removing the item also keeps the share case in onOptionsItemSelected from being
            // reached.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that can be fetched again.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // set.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // refreshMenuItem is cleared, so start and stop of the spinner only record state.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes menu setup with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so the marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu parentMenu = shuffleItem.getSubMenu();
            if (parentMenu != null)
            {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = parentMenu.findItem(id);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu parentMenu = repeatItem.getSubMenu();
            if (parentMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id;
                // OFF and any other value fall to the off entry.
                switch (repeat)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = parentMenu.findItem(id);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the player, share and mode items. Unhandled items, and the shuffle items, which
     * leave handled false, also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Set only by the cases that fully consume the item.
        boolean handled = false;

        switch (item.getItemId())
        {
            // Shows a fixed toast rather than scrolling to a track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll row first so that updatePlaylistAdapter can restore it when the
            // expanded playlist arrives, then starts expansion.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();

                // Send the event to activity-specific analytics as well as to the global one.
                eventName();
                getString(R.string.Audio239665_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239665");

                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;
            }

            // The shuffle entries change the mode without a toast. The playlist check used by the
            // repeat entries is not needed, because setShuffleMode tolerates a null playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries act only when a playlist exists and report handled only then.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop goes to the service as an intent, built from the service's own stop action and
            // class.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Shares one text line. It uses the service's now-playing text, adding the uri for a
            // remote item; otherwise the activity's current item; otherwise a name from TrackNames
            // for currentIndex.
            case R.id.share:
            {
                // Get current track name and attempt to include it in the share message
                String nowPlaying = "";
                // Ignores a title equal to no_track. For a now-playing text "T" and a remote item
                // with uri U, the shared text is the listening_to string for "T", then a space,
                // then U.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The uri is added only for remote items and needs no title; with no title the
                    // text is just the uri.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used when the service has no track but the activity's playlist has a
                    // selected one.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Last resort when nothing above produced text.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        // A handled item stops here; any other goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    // endregion Options menu methods

    // region Context menu methods

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds a playlist that isSamePlaylist treats as this one. Controls,
        // receivers and the seek bar act on the service only when this holds.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // The track-info entry, group 6, is added only when the row has an item. Otherwise a
        // generic header is shown.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony. hasTelephony treats a missing TelephonyManager
        // as present.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Share, group 4, is on by default.
        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu and takes the track position from
     * the item id. Unknown groups go to the base class, and every handled group returns true even
     * when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // -1 is not a valid position, so the item is left to the base class.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        // Groups 11 to 19 are cache and playback actions for rows, handled the same way with the
        // position from the item id.
        switch (item.getGroupId())
        {
            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads it to
                        // start the matching loader.
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Groups 1 to 3 share one flow: write-settings permission first, then storage
            // permission, then setAsSound. The group number doubles as the permission request code
            // matched in onRequestPermissionsResult.
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    // Set as ringtone item.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationMenuEnabled)
                {
                    // Set as notification item.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmMenuEnabled)
                {
                    // Set as alarm item.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares text for the long-pressed track rather than the playing one, with the same
            // TrackNames fallback as the menu share.
            case 4:
            {
                if (shareMenuEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            String shareText = buildNowPlayingText(trackItem);
                            // buildNowPlayingText wraps even an empty track in the listening_to
                            // string, so an empty result here depends on that string.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Downloads a remote, non-live track and has the cache service start playback when
            // done. The play request travels as a PendingIntent that the cache service fires
            // later.
            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    // Live streams and local items cannot be downloaded, so they are skipped.
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and share extras.
                        int tag = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String title = trackItem.title;
                        Intent intentPlay = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        intentPlay.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                        intentPlay.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null)
                        {
                            intentPlay.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        // The prefix and the load intent let the play request find and reload this
                        // playlist when it fires, even if the activity is gone.
                        intentPlay.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio239665_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            intentPlay.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                        }
                        // Wrapped as a service PendingIntent with its own fresh request code, for
                        // the same reason as above.
                        Intent loadIntent = Audio239665_PlaylistManager.createLoadIntent(this, "Audio239665_playlist.json");
                        intentPlay.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // getService returns null on failure, which leads to the toast below.
                        PendingIntent intentPlayObj = PendingIntent.getService(this, tag, intentPlay, 0);
                        if (intentPlayObj != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY on.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(trackItem.uri, false, true, intentPlayObj);
                            }
                            else
                            {
                                // Uses the application context, so the download request does not
                                // depend on this activity.
                                Intent audioIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", trackItem.uri);
                                audioIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                audioIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", intentPlayObj);
                                startService(audioIntent);
                            }

                            eventName();
                            getString(R.string.Audio239665_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239665");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, with the same remote and non-live check and the same bound-or-intent
            // split, but no autoplay.
            case 12:
            {
                // Download only
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
                    {
                        // requestDownload queues the uri on the bound service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(trackItem.uri);
                        }
                        else
                        {
                            Intent audioIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", trackItem.uri);
                            audioIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(audioIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Both groups play the row the same way as a tap.
            case 14:
            case 15:
            {
                playTrack(index);
                eventName();
                getString(R.string.Audio239665_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239665");
                break;
            }
            // Pause acts only when the row is the service's current track in this playlist. A
            // pause on any other row is ignored.
            case 16:
            {
                // isCurrentIndex is checked on the activity's playlist, which matches the service
                // because isSamePlaylist holds.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Stop follows the same current-track rule as pause.
            case 17:
            {
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Resets a track's saved position to zero. For the service's current track it also
            // seeks the player to 0; for other rows only the cache's progress record changes.
            case 18:
            {
                // Reset the playback position
                boolean needUpdate = false;
                if (audioService != null && playlist != null)
                {
                    // Both conditions are needed: the same playlist, and this row being current in
                    // it.
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // The cache progress for the current track is reset only when the cache
                    // service is bound; the seek happens either way.
                    if (isCurrentItem)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Without a bound cache service a non-current row has nothing to reset, so
                        // needUpdate stays false.
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        needUpdate = true;
                    }
                    // The adapter is refreshed so the row's progress display shows the reset.
                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes a track's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
            {
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        // The cache service owns the file, so the activity never deletes it
                        // itself.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(trackItem.uri);
                        }
                        else
                        {
                            Intent audioCacheIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", trackItem.uri);
                            startService(audioCacheIntent);
                        }
                    }
                }
                break;
            }
            // Groups this switch does not know are passed on.
            default:
                return super.onContextItemSelected(item);
        }
        // Any group handled above consumes the selection.
        return true;
    }

    /**
     * Stores the request, then either asks for the storage permission, with a rationale dialog
     * first if Android suggests one, or sets the sound at once when the permission is already
     * granted. The answer to a permission request comes back in onRequestPermissionsResult with
     * requestType as its code.
     */
    private void requestStoragePermission(final int requestType, final int position)
    {
        // The fields let onRequestPermissionsResult and onActivityResult finish the job after the
        // permission round trip.
        pendingRequestType = requestType;
        pendingTrackPosition = position;
        // Already granted skips straight to setAsSound below.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user denied before without "don't ask again", so the reason is shown
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                // The OK button requests the permission. Cancel, back or dismiss clear the pending
                // request.
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both buttons share this listener and are told apart by which.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User agreed to allow the permission.
                                ActivityCompat.requestPermissions(Audio239665.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User refused to grant permission.
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    // Dismissing the dialog by back or outside touch counts as refusal.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            }
            else
            {
                // requestType is passed as the request code, so the result switch can tell
                // ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        }
        else
        {
            // Permission is already granted, just set the sound.
            switch (requestType)
            {
                // Types other than 1 to 3 set nothing but still clear the pending state.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared at once because no callback is pending on this path.
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Builds an OK/Cancel dialog. Both buttons go to clickListener, and dismissal by back or
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Uses the support AlertDialog, which shows right after create.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Finishes a sound-setting request once the permission dialog closes. A grant calls setAsSound
     * with the stored position, and every outcome clears the pending fields.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The codes 1, 2 and 3 match the requestType values from requestStoragePermission.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other request codes are passed to the base class untouched.
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared on every result, including denial and unknown codes, so a stale position is
        // never reused.
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks the user to open the system screen that grants this app permission to change system
     * settings. Only after that does the storage step run, through onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int index)
    {
        pendingRequestType = requestType;
        pendingTrackPosition = index;

        // The same confirm dialog as the storage rationale, with its own message.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User agreed to allow the permission.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app instead of the
                        // general list.
                        permissionIntent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                        // The result comes back to onActivityResult under
                        // REQUEST_CODE_CHANGE_WRITE_SETTINGS.
                        startActivityForResult(permissionIntent, REQUEST_CODE_CHANGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User refused to grant permission.
                        pendingRequestType = -1;
                        // Refusal clears the pending request, as cancelling the dialog does.
                        pendingTrackPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Reports whether system settings can be written.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 the permission is granted at install, so the answer is simply true. From
        // API 23 the runtime check decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // endregion Context menu methods

    // region Track info dialog

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Finishes a fetch: the task and pending item are cleared at once so that a cancel or a
        // save during the post does nothing. The UI work is posted to the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The handler is created with the field, so the check always passes.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just hidden, so the next fetch builds a
                    // fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The identity test with ShoutcastInfo.empty() catches the shared empty value.
                    // Either way, only the item's own title is shown.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Uses the platform line separator between the stream fields.
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // With item title "Station" and song "Tune", the dialog title is
                            // "Station", a blank line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream block from five lines: status, listeners, peak, max
                        // and bitrate.
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // A status of 0 reads as offline; any other value reads as online.
                        shoutcastBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastBuilder.append(newline);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcastBuilder.append(newline);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcastBuilder.append(newline);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcastBuilder.append(newline);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog fills the dialog and
                    // onSaveInstanceState captures its scroll.
                    showingTrackInfo = true;
                    showDialog(Audio239665.DIALOG_TRACK_INFO_ID);
                    // This branch only picks which analytics label to log.
                    if (hasChangedHtml(item.uri))
                    {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBad7Html. A null uri always gives false.
     */
    private boolean hasChangedHtml(String html)
    {
        // equals is called on the argument, so a null lastBad7Html simply makes any non-null uri
        // count as changed.
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Builds the two managed dialogs on first use. Android keeps each one until removeDialog, and
     * onPrepareDialog fills or starts it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
                // Inflate the layout for the dialog and set it as the alert dialog contents.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // The dialog has only an OK button. OK and cancel both clear showingTrackInfo.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Clearing the flag stops onSaveInstanceState from recording the
                            // dialog as open after it closes.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, because the loaders do not report progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next request
                // gets a newly built one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Without a running task, for example after showTrackInfo has cleared it,
                        // the cancel does nothing more.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Fills the track-info dialog from the trackInfo* fields, or starts the right loader when the
     * progress dialog is shown. Because it runs on every show, including a restore after rotation,
     * a fetch in progress restarts from pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is set and the view exists.
        if (id == DIALOG_TRACK_INFO_ID)
        {
            // The title falls back to track_has_no_title when empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title uses a fixed fallback.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistDivHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together for a non-empty
                // value and hidden (GONE) together otherwise. The same pattern repeats for album,
                // year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistDivHeading != null)
                    {
                        artistDivHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivLine != null)
                    {
                        artistDivLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistDivHeading != null)
                    {
                        artistDivHeading.setVisibility(View.GONE);
                    }
                    if (artistDivLine != null)
                    {
                        artistDivLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumDivHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Same visibility rule as the artist section.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumDivHeading != null)
                    {
                        albumDivHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivLine != null)
                    {
                        albumDivLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumDivHeading != null)
                    {
                        albumDivHeading.setVisibility(View.GONE);
                    }
                    if (albumDivLine != null)
                    {
                        albumDivLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearDivHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Same visibility rule as the artist section.
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearDivHeading != null)
                    {
                        yearDivHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivLine != null)
                    {
                        yearDivLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearDivHeading != null)
                    {
                        yearDivHeading.setVisibility(View.GONE);
                    }
                    if (yearDivLine != null)
                    {
                        yearDivLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastDivHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream section is non-empty only after a stream lookup that returned info.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastDivHeading != null)
                    {
                        shoutcastDivHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivLine != null)
                    {
                        shoutcastDivLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastDivHeading != null)
                    {
                        shoutcastDivHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivLine != null)
                    {
                        shoutcastDivLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionDivHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only the description restores the saved scroll, since it is the part that can
                // scroll.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionDivHeading != null)
                    {
                        descriptionDivHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivLine != null)
                    {
                        descriptionDivLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting delays the scroll until after layout; scrolling before the
                            // text is measured would have no effect.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionDivHeading != null)
                    {
                        descriptionDivHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivLine != null)
                    {
                        descriptionDivLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Chooses a loader by item type: a stream lookup for live streams, an asset reader for
            // packaged files, and a file reader otherwise. Each loader reports back through a
            // listener that ends in showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams get server metadata rather than file tags.
                if (item.type.isLiveStream())
                {
                    // This is a stream item: download track info from Shoutcast.
                    if (hasChangedHtml(item.uri))
                    {
                        // Reassigns the same item, so it stays pending while the task runs.
                        pendingTrackInfoItem = item;
                        MetadataTask.LoadListener streamCallback = new Audio239665_TrackInfoLoadListener(this, item);
                        MetadataTask shoutcastTask = new MetadataTask(streamCallback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // This is a local track: read the track info from the file.
                    pendingTrackInfoItem = item;
                    final MetadataListener callback = new Audio239665_TrackMetadataListener(this, item);
                    // Packaged assets are opened through the AssetManager; other items go to
                    // FileInfoLoader by uri.
                    if (item.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetName = item.uri;
                            // Assets are opened relative to the playlist folder when one is set;
                            // for example folder "a" and uri "b.mp3" open "a/b.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd throws IOException for a missing asset, and for one stored
                            // compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure the fetch is abandoned and a fallback runnable is posted
                            // to show what can be shown.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                // Posted rather than run directly, since this is still inside
                                // dialog preparation.
                                handler.post(new Audio239665_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Local files are read by path on the loader's thread.
                        final FileInfoLoader fileInfoLoader = new FileInfoLoader(callback);
                        trackInfoTask = fileInfoLoader;
                        fileInfoLoader.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // pendingTrackInfoItem should not be null: handle this gracefully by removing the dialog
                // and saying that the track info could not be had.
                if (handler != null)
                {
                    // Posted so the dialog is dealt with after preparation finishes.
                    handler.post(new Audio239665_TrackInfoErrorRunnable(this));
                }

                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted,
     * it continues with the storage permission for the stored request; otherwise it drops the
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_CHANGE_WRITE_SETTINGS:
                // Checked again, because the user may come back without granting.
                if (canWriteSettings())
                {
                    // Both fields must still hold a request; a cancel in the meantime leaves them
                    // at -1.
                    if (pendingRequestType != -1 && pendingTrackPosition != -1)
                    {
                        requestStoragePermission(pendingRequestType, pendingTrackPosition);
                    }
                }
                else
                {
                    // No permission means the request is dropped.
                    pendingRequestType = -1;
                    pendingTrackPosition = -1;
                }
                break;

            default:
                break;
        }
        // The base class also sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports whether the device has a phone radio, which the ringtone option needs.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone option is
        // offered.
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone request has telephony. The first failed check
     * shows a toast and stops; when all pass, SetRingtoneService is asked to do the work.
     */
    private void setAsSound(int index, int type)
    {
        String extState = Environment.getExternalStorageState();
        // Anything other than MEDIA_MOUNTED, including read-only storage, stops here.
        if (!Environment.MEDIA_MOUNTED.equals(extState))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An index outside the playlist gives a null item without calling getItem.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no file to use as a sound.
        if (item.type.isLiveStream())
        {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds pass.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, folder and type travel as extras, and the result comes back as a broadcast to
        // SetRingtoneReceiver.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
        // The folder lets the service resolve item paths relative to the playlist.
        setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three types setAsSound uses are mapped; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    // endregion Track info dialog

    // region Player controls for onClick

    private String buildNowPlayingText(AudioItem item)
    {
        // Build the text from the track title or URL and artist, album, year if available
        String track = "";
        // For title "T", artist "A", no album and year "Y", the text becomes "T (A, Y)", plus a
        // space and the uri for a remote item, all wrapped in listening_to. A null item wraps an
        // empty string.
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Nothing is added in brackets when all three extras are empty.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Add extra metadata as available, in the form: Title (Artist, Album, Year)
                    title += " (";
                    // The branches join the present parts with commas in the fixed order artist,
                    // album, year.
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items also carry their uri so the recipient can reach the audio.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                // track stays empty only when the title is empty and the uri is empty or null.
                track = title;
            }
            else
            {
                // If the title is not set, use the URI if there is one.
                String url = item.uri;
                // With no title the bare uri is used, without the bracketed extras.
                if (url != null && url.length() > 0)
                {
                    track = item.uri;
                }
            }
        }

        // The result is always wrapped, even when track is empty.
        return getString(R.string.listening_to, track);
    }

    /**
     Click handler for the play, pause, stop, prev, next, shuffle and repeat buttons.
     */
    @Override
    public void onClick(View v)
    {
        // Taps on views other than these controls fall through every branch and do nothing.
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        // Play hands over the playlist and starts at its current index. Without a connected
        // service the tap does nothing.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Set the playlist first
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Then set the track to be played
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", track);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getString(R.string.Audio239665_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239665");
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop need the service, because the intents use its own action names and
            // class.
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list, prev goes to the service. Otherwise only the
            // activity's own cursor moves and the list redraws.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Moving the cursor without the service only changes which row is current; nothing
                // plays.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // MANUAL tells the playlist that the user asked for the move.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast at each step.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    // endregion Player controls for onClick

    // region Service connection

    private void startRefreshAnimation()
    {
        // Expands the refresh action view if the item exists. Otherwise it records the request so
        // that onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Picked up by onCreateOptionsMenu.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if shown and always clears any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a stale request is not replayed.
        startProgressWhenReady = false;
    }

    /**
     Refreshes the SeekBar, time indicators, track title and play/pause buttons, and starts the progress updater while
     playing.
     */
    private void refreshPlaybackUi()
    {
        // Set the seekBar field
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // No seek bar means nothing is updated. Otherwise the bar is either filled from a service
        // playing this playlist or reset to the idle "no track" state.
        if (seekBar != null)
        {
            // A service busy with another playlist is treated as idle here.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // The duration sets the bar's maximum, so progress values in the same unit fill it
                // proportionally.
                if (audioService.hasTrack())
                {
                    // Update the total length and get the current progress.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the view was just looked up, no text has been
                    // set, or the text is the no_track placeholder.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position;
                    position = audioService.getPosition();
                    // -1 means no position is known, so the bar and label show zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The same -1 rule applies to the total time.
                    int max = audioService.getDuration();
                    if (max != -1)
                    {
                        setTotalTime(TimeFormat.format(max));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Update the progress again after a second, if state is playing
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second poll. progressUpdater keeps rescheduling itself
                        // while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // A service with no track shows an empty bar.
                    seekBar.setProgress(0);
                }

                // Seek when the user moves the seekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. Progress set by the code also fires this callback
                        // but with fromUser false.
                        if (fromUser && audioService != null)
                        {
                            // The time label follows the drag even if the service moved to another
                            // playlist in the meantime, but only this playlist is seeked.
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Pause shows only if the service is playing this playlist.
                setPlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                // The idle state: a disabled empty bar, the play button, zero times, the no_track
                // title and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The list redraws so it drops any playing highlight.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the AudioService from its binder, then brings the UI and both playlists in line. If
     * the service already plays an equal playlist, the activity adopts that instance; if the
     * service has none, it gets this one. After that, any waiting automatic playback is applied.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // serviceRef.get() may return null, so the later uses check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The refresh runs before the playlist merge, so it first reflects the service's own
            // state.
            refreshPlaybackUi();
            isProgressLoggingEnabled();

            // A paused service on this playlist makes the time blink.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // The merge needs both sides; without a playlist, the manager's broadcast does it
            // later.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as no playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's instance makes later changes, such as shuffle or
                        // index, apply to what is actually playing.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Having no items in the service playlist is the same as having no playlist at all
                    audioService.setPlaylist(playlist);
                    // With isCacheEnabled returning false, auto-play is set to false here and
                    // above.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // The same autoPlayTrack rule as updatePlaylistAdapter: play only if the service
                // is stopped or paused on another playlist, then clear.
                if (autoPlayTrack >= 0)
                {
                    // playlist is non-null here because of the enclosing check.
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                    // Automatic start has been handled: clear the pending flag.
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    // Track 0 starts without the stopped-or-paused check that
                    // updatePlaylistAdapter applies.
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The icons follow the stored modes once the service is connected.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService and selects its data files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // May be null, so the service calls below are guarded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Select the download cache and load it
            if (audioCacheService != null)
            {
                // Selects the shared cache file, then merges in this activity's own cache file.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio239665_cache.dat");
            }
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flags and trackInfoLoader are cleared; audioCacheService keeps its last
            // value.
            cacheServiceBound = false;
            trackInfoLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * Polls the service position once a second and updates the bar and time label. It stops
     * rescheduling when the service is not playing, and when seekBar has been nulled by onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // With no service the poll simply ends.
            if (audioService != null)
            {
                // The seek bar is nulled in onStop, which ends the loop there.
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        // SeekBar clamps -1 to its minimum, so the bar shows empty.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The next poll is posted only while playing. Pause or stop ends the loop
                    // until the next refresh starts it.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returns before reaching the logging check below.
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    // endregion Service connection

    // region Playlist manager

    private void loadPlaylistFromFile(long maxAge)
    {
        // Asks the manager to load the saved JSON playlist if it is no older than maxAge. The
        // result comes to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // the latter starts an expansion.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.action.LOAD", null, this, Audio239665_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239665_playlist.json");
        // Passed in milliseconds; onCreate uses 0 or one day.
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to write the activity's playlist to the JSON file. The playlist goes
     * through the manager's static slot, not the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.action.SAVE", null, this, Audio239665_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239665_playlist.json");
        // Must run before startService so the manager sees this playlist when it handles SAVE.
        Audio239665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // endregion Playlist manager

    // region AudioCacheReceiver

    /**
     Handles broadcast messages sent by the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    // endregion AudioCacheReceiver

    // region AudioServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
         * service is playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A service on another playlist leaves the controls as they are.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // While preparing, the pause button shows early and the bar and time reset to
                    // zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and time, shows play and stops blinking.
                    case Stopped:
                    {
                        // Reset the seek bar to zero.
                        if (seekBar == null)
                        {
                            // The bar is looked up again because onStop may have cleared the
                            // field.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Show the play button
                        setPlayPauseVisibility(false);

                        stopBlinking();

                        // Empty the currently playing track name
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // The title is blanked unless it already shows the no_track
                            // placeholder.
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing does a full refresh, which also restarts the one-second poll.
                    case Playing:
                        canRefreshPlaybackUi();
                        refreshPlaybackUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    // Paused shows play and blinks the time.
                    case Paused:
                        setPlayPauseVisibility(false);  // Show the play button
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the background color indicator
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Every state change redraws the list so the playing row's highlight follows.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action))    // Bundle contains current position
            {
                // The broadcast position is applied only while the seek bar exists.
                if (seekBar != null)
                {
                    // A missing extra reads as 0.
                    int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                    return;
                }
                isProgressLoggingEnabled();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                // An empty text falls back to no_track. When the service is stopped and the title
                // shows anything but no_track, the title is blanked instead; for example, a
                // stopped service announcing "T" over a title of "T" leaves an empty title.
                String message = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    message = "";
                }

                setTrackTitle(message);
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a null message leaves it as it is.
                String message = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // endregion AudioServiceReceiver

    // region SetRingtoneReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both results from SetRingtoneService are received but produce no visible reaction.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The two actions are told apart here, but neither changes anything.
            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Do nothing
            }
            else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action))
            {
                // Do nothing
            }
        }
    }

    // endregion SetRingtoneReceiver

    // region PlaylistManagerReceiver

    /**
     Handles broadcast messages sent by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the manager's results. A loaded or expanded playlist replaces the activity's
         * one with the modes kept, is synced into the service, and is shown. A missing file starts
         * an expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Set when the service has no playlist or holds one equal to the old playlist.
                // Only then does the service receive the new one below.
                boolean isPlaying = false;
                if (audioService != null)
                {
                    // The old playlist is compared before playlist is replaced below.
                    if (audioService.getPlaylist() == null)
                    {
                        isPlaying = true;
                    }
                    else if (audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        isPlaying = true;
                    }
                }

                // Keep the current repeat/shuffle modes
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager leaves its result in the static slot; a null result changes nothing.
                Playlist newPlaylist = Audio239665_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The stored modes are copied onto the new playlist, so a reload does not
                    // reset shuffle or repeat.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Replace the currently playing instance
                    syncServicePlaylist(playlist);

                    // The adapter is updated, and any waiting automatic playback runs now that a
                    // playlist exists.
                    updatePlaylistAdapter();
                    updateModeIcons();

                    // Save the newly loaded playlist
                    savePlaylist();

                    // The service gets the new playlist again, even after syncServicePlaylist has
                    // handed it over when the service's playlist was null or equal.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Full refresh, plus blinking if the service is paused on this playlist.
                    canRefreshPlaybackUi();
                    refreshPlaybackUi();
                    isProgressLoggingEnabled();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, without the save, because the expansion
                // request already asked the manager to save.
                boolean isPlaying = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        isPlaying = true;
                    }
                    else if (audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        isPlaying = true;
                    }
                }

                // Keep the current repeat/shuffle modes
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio239665_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Keeps the service's current track selected in the new playlist.
                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();
                    updateModeIcons();

                    // Same rule as in the loaded case.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }

                // Stops the spinner whether or not a playlist arrived.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239665.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus; without it the error is ignored.
                String statusName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        // Save and load errors return quietly, leaving the spinner as it is.
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        // An expansion error ends the spinner started by expandPlaylist.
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

    // endregion PlaylistManagerReceiver

    /**
     Brings the cache state of the playlist's tracks in line with the files and the player state.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute(): doInBackground reads the playlist and both services
         * through it, and onPostExecute redraws its list.
         */
        Audio239665 activity;

        /**
         * Runs on a worker thread. For each track with a cache entry, it matches the downloaded
         * flag and state to whether the file exists; with a service present, it also matches
         * playing and paused states to the player. The returned Boolean says whether anything
         * changed.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Becomes true on any change, so onPostExecute knows whether to redraw.
            boolean modified = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a cache service there is nothing to reconcile.
            if (playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled, no downloaded file counts as ready, so downloaded entries
                // are all marked not downloaded.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Decides whether any track here can be the playing one.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, an empty item stands in as the playing item.
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it at the
                    // next track.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String id = track.uri;
                            // The playing item is compared with isSameAs, not by index.
                            boolean isCurrentItem = track.isSameAs(playingItem);

                            // If the cache entry exists but its file doesn't, change the status.
                            if (activity.audioCacheService.isReady(id))
                            {
                                // Only entries the cache reports as ready are read.
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);

                                // For example, an entry flagged downloaded whose file was deleted
                                // is marked not downloaded.
                                if (cacheItem.downloaded)
                                {
                                    boolean ready = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!ready)
                                    {
                                        activity.audioCacheService.setDownloaded(id, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The state says DOWNLOADED but the flag does not: the flag is
                                    // set if the file exists, otherwise the state drops to NONE.
                                    boolean ready = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (ready)
                                    {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // The state read after the fixes above decides the queue and
                                // playing checks.
                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued remote non-live tracks are
                                // requested again.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart the queued download.
                                    if (track.isRemote() && !track.type.isLiveStream())
                                    {
                                        // Live streams and local items are never queued here.
                                        activity.audioCacheService.requestDownload(track.uri);
                                    }
                                }

                                // If the cache item says it is playing but the player says otherwise, change its status.
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING entry that is no longer the playing
                                    // item is set to STOPPED.
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track is set to STREAMING, PLAYING or PAUSED to match
                            // the player.
                            if (isPlaying && isCurrentItem)
                            {
                                // Playing splits into streaming or local playback.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused leaves the entry alone and skips
                                    // marking it modified.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run; no playing state is
                    // changed.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String id = track.uri;

                            // If the cache entry exists but its file doesn't, change the status.
                            if (activity.audioCacheService.isReady(id))
                            {
                                // Same file reconciliation as the branch above.
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                if (cacheItem.downloaded)
                                {
                                    boolean ready = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!ready)
                                    {
                                        activity.audioCacheService.setDownloaded(id, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean ready = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (ready)
                                    {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // Boxed so that onPostExecute can unbox it.
            return new Boolean(modified);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the background work.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // The result is always a Boolean from doInBackground.
            boolean modified = (Boolean) result;
            // Redraws only for a finished, changed run with a list still present.
            if (!isCancelled() && modified && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reports whether a cache file exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        // Needs a bound cache service and a non-empty name; the path comes from the service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // A null service or null new playlist does nothing. A service with a different playlist
        // keeps it; only the same playlist, or none, is replaced by newPlaylist.
        if (audioService != null && newPlaylist != null)
        {
            // A null service playlist skips the index search and hands newPlaylist over directly.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Compared with the playlist field, which the callers have just set to
                // newPlaylist, so an identical instance skips the index search.
                if (!servicePlaylist.equals(playlist))
                {
                    // A different playlist stays in the service and this method returns.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the item is searched in the new playlist, first as an item and
                    // then by uri. For example, with the service at index -1 and its current item
                    // at 6 in the new list, 6 is selected.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Find the item, falling back to its URI
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's selection as
                    // it is.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state, so the new list shows the right playing or
                // paused marks.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached both after the index search and when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Repaints both indicators from the stored modes.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Starts the paused-time blink.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, so it is not left hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            // Runs only once currentTimeView has been looked up.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when isPlaying is true and the service
     * is playing this playlist.
     */
    private void setPlayPauseVisibility(boolean isPlaying)
    {
        // A service playing another playlist shows play here.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        // Lazy lookup, as in onCreate, in case the buttons were not found there.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and anything else show the plain shuffle icon with the inactive tint; SHUFFLE
     * keeps the current icon and uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            // The SHUFFLE case changes only the tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The drawable is left as set by an earlier mode.
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the icon and tint for the repeat mode: OFF is inactive; ONE_TRACK uses the repeat-one
     * icon; ALL_TRACKS uses the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only ONE_TRACK uses a different drawable.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     Shows a toast with the given message, reusing the same toast.
     */
    private void showToast(String message)
    {
        // Shows message in the reused toast. null or empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            // Created once with empty text, then given the real text below.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the total-time label, looking up the view on first use.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Sets the current-time label, looking up the view on first use. The blinker also uses this
     * view, and it is not cleared in onStop.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     Sets the statusText field to the passed-in String, then sets the track title view's text to it.
     */
    private void setTrackTitle(String item)
    {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the latest title.
        statusText = item;
        // onStop nulls the view, so the next call looks it up again.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(item);
        }
    }

    /**
     * Fixed true.
     */
    private static boolean canRefreshPlaybackUi()
    {
        return true;
    }

    /**
     * Fixed false.
     */
    private static boolean isProgressLoggingEnabled()
    {
        return false;
    }

    /**
     * Fixed true.
     */
    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Fixed false, so setAutoPlay(isCacheEnabled()) passes false in onServiceConnected.
     */
    private static boolean isCacheEnabled()
    {
        return false;
    }
}
