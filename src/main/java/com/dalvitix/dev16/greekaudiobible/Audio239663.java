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
import android.graphics.Color;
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

import com.dalvitix.dev16.greekaudiobible.CacheItem.CacheState;
import com.dalvitix.dev16.greekaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev16.greekaudiobible.Playlist.LoadMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * row-click and context-menu listener, so row taps arrive in onItemClick and long-press menus are
 * built in onCreateItemContextMenu.
 */
public class Audio239663 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs. showDialog creates each dialog once through onCreateDialog and
     * calls onPrepareDialog on every show: the waiting dialog starts the fetch there, and the info
     * dialog fills its views.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, if
     * writing is now allowed, resumes the stored sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes serve both as runtime permission request codes and as the value kept in
     * pendingPermissionRequest. requestStoragePermission and onRequestPermissionsResult map them
     * to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. They share numbers with
     * the dialog ids, but the two sets pass through different callbacks.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group to pick the action,
     * while the item id of every entry carries the track index it applies to.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE_TRACK = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_TRACK = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_TRACK = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 have branches in onContextItemSelected for download, playback and cache
     * actions. They are keyed the same way: the group picks the action and the item id is the
     * track index.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_ONE = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_TWO = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_CLEAR_PROGRESS = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_AUDIO = 19;

    private static boolean firstRun = true;
    /**
     * Static, so all instances share it. isActivityEnabled asks it whether this activity is
     * switched on.
     */
    private static AndromoActivity.ActivityHelper ads = new ActivityHelper();
    /**
     * Set by applyColors only when a non-white background is supplied; white leaves the control
     * strip with its layout background.
     */
    private int controlsBackgroundColor;
    /**
     * Last text handed to setTrackTitle. It is saved and restored with the instance state, and
     * compared with the no_track string to decide whether a title from the service should
     * overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. It is kept after onServiceDisconnected and
     * cleared only in onDestroy, so a non-null value means a connection was made at some point,
     * not that one is live now.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. Callers check it for null, and most fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Inflated by onCreateDialog for the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the info dialog's content. showTrackInfo fills them, the instance state
     * saves and restores them, and onPrepareDialog shows a section only when its value is
     * non-empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * and read by onPrepareDialog to start the task. It is cleared when the result arrives, the
     * fetch fails, the dialog is cancelled or the activity is destroyed, and it is parcelled into
     * the saved state so a fetch survives recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Background task fetching track info. It is cancelled when the waiting dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track uri by isNewTrackInfo. It is declared volatile, so a write made on any
     * thread is visible to later reads on the main thread.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. It selects the
     * load-or-build path in onCreate and turns on the refresh and save work in onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are present, and the
     * flag then goes back to false.
     */
    private boolean shouldAutoPlay;
    /**
     * Set true when the instance is retained across a configuration change, and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, held only while the menu contains it. A null value makes
     * startRefresh defer by setting progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the item is found. It is saved in the instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be on screen. The dialog's buttons reset it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist; the list and the player then share one
     * object.
     */
    private Playlist currentPlaylist;
    private TrackInfoTask playlistTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackNames.getName to build share text when no other text was found.
     */
    int currentTrackIndex = -1;
    /**
     * Request code and track index of a sound request that is waiting on a dialog, the settings
     * screen or a permission answer. A value of -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Control tints. applyThemeColors replaces them with colors from the theme or from the
     * supplied text color; the shuffle and repeat indicators use the secondary one.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Together these keep onStart from binding twice. bindRequested is set as soon as a bind is
     * issued and serviceBound once the connection arrives; onStop unbinds when either is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility phase of the current-time text, flipped on each blink tick.
     */
    private boolean blinkState = false;
    /**
     * Created along with the activity, so runnables posted to it run on the main thread. It moves
     * track-info results and errors onto the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded when the activity is created.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It is
     * consumed once, by updateAdapter or onServiceConnected, whichever first finds both a playlist
     * and a service.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected final boolean isActivityEnabled()
    {
        // Asks the shared helper, with the key "none", whether this activity is enabled.
        return ads.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Class names of the app's activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio239663_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and restores saved state. It then either hands playlist work to the
     * playlist manager or builds the playlist directly from resources. Theme colors are applied
     * last so they reach the views inflated here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // True when the info dialog was showing, or a fetch was in progress, before recreation. A
        // true value makes the load below pass a maximum age of 0 instead of one day.
        boolean showingTrackInfoSavedState;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239663_activity_title);

        // The controls come from a ViewStub and must be inflated before the button lookups below,
        // which search the inflated layout. Passing View.NO_ID as the inflated id leaves the
        // inflated root with the id from its own layout file.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up only when not already cached; updatePlayPauseButtons
        // uses the same lazy lookup.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // The remaining buttons are not kept in fields. Each one that is present routes to
        // onClick; a missing one is skipped.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler, because it is used without a null check here and
        // in many later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not depend on the adapter contents, so
        // item changes do not force a relayout of the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The keys restored here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfoSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoSavedState;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress means the info dialog is about to be shown, so it counts as
            // showing when the load age is chosen below.
            if (gettingTrackInfo != null)
            {
                showingTrackInfoSavedState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen at once, before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingTrackInfoSavedState = false;
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation after a rotation does not trigger
        // autoplay again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is off here; only an explicit track index from the intent can start
        // playback.
        shouldAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent; its result
        // arrives later as a broadcast to PlaylistManagerReceiver.
        if (Audio239663_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The expandable flag is recomputed only on a fresh start; after recreation the
            // restored value is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio239663_track_types, R.array.Audio239663_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation, or marks it pending until the
            // menu exists.
            if (Audio239663_PlaylistManager.isExpanding(this))
            {
                startRefresh();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239663_track_types, R.array.Audio239663_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Loads the saved playlist file through the manager with a maximum age in
                // milliseconds. Normally that is 24 * 60 * 60 * 1000 = 86,400,000, one day; it is
                // 0 when the info dialog was showing or being prepared.
                loadPlaylist(showingTrackInfo || showingTrackInfoSavedState ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // Non-expandable case: the playlist is built synchronously from the track resource
                // arrays, with the stored shuffle and repeat modes and the class name as its id,
                // and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239663/playlist_351623_214224_239663";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio239663_track_files, R.array.Audio239663_track_titles, R.array.Audio239663_track_descriptions, R.array.Audio239663_track_types);
                tracksExpander.loadMode = LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                currentPlaylist = tracksExpander.build();
                updateAdapter();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Color.WHITE here means no explicit color, so the toolbar theme's text color is used.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Picks the primary tint. For Color.WHITE it is the text color of the toolbar theme, when that
     * attribute resolves; for any other value it is that value. The secondary tint is the theme's
     * secondary color for that primary, or the primary itself when the attribute does not resolve.
     * Play, pause, previous, next, the title and both time texts take the primary tint. The
     * shuffle and repeat indicators take the secondary, matching how updateShuffleButton and
     * updateRepeatButton mark their off states.
     */
    private void applyThemeColors(int backgroundColor)
    {
        int resId;

        // Example: a white argument with no resolvable theme attribute leaves primaryColor at its
        // previous value, which starts as 0xdfffffff.
        if (backgroundColor == Color.WHITE)
        {
            resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            primaryColor = backgroundColor;
        }
        // The secondary tint defaults to the primary and is overwritten below when the theme
        // supplies one.
        secondaryColor = primaryColor;

        resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Called by the base class with the bar colors. A white background leaves the control strip
     * untouched. The text color goes through applyThemeColors, where white again means taking the
     * color from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor)
    {
        if (backgroundColor != Color.WHITE)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    private static String getEventName()
    {
        // The result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio and cache services once per start and registers the three local receivers,
     * all of which onStop releases. updateControls then shows the state of the held service
     * reference, or the idle state when there is none yet.
     */
    @Override
    protected void onStart()
    {
        IntentFilter intentFilter;

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // start before the connection arrives does not bind again.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent carries the START action and player type 0. playTrack binds with its
            // play intent instead when it finds no bound service.
            Intent audioServiceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step as the audio service. onStop also
            // unbinds both in one step, which relies on both binds having been made.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null, and onStop unregisters and nulls it, so every
        // start registers each receiver exactly once.
        if (audioServiceReceiver == null)
        {
            // Playback events from AudioService: state, now-playing text, position, track change
            // and error.
            intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            // Results of SetRingtoneService.
            intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // Results of the playlist manager's load, save and expand actions, and its errors.
            intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateControls();
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's status. EXPANDED triggers a new expansion, and SAVED triggers a load that accepts
     * a file up to one day old; any other status sends nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio239663_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Stores the list scroll position and the playback state each time the activity leaves the
     * foreground, so updateAdapter can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding; then the cache task is cancelled, both services are unbound and
     * the receivers are unregistered.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio239663_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // unbindService must match an earlier bindService. Testing bindRequested as well covers a
        // bind whose connection has not arrived yet.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next updateControls look them up again. A null
        // trackTitleView also makes it rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh animation and drops any pending request for it.
        stopRefresh();
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled and its item dropped, so no fetch stays tied to this instance.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration change is in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running; onCreate treats its presence as
        // the info dialog showing.
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken only from a showing dialog. Otherwise the key is absent and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a fresh expansion. A skeleton playlist with the same path, modes and id as the
     * directly built one is stored in the manager. The EXPAND intent carries the resource ids of
     * the track arrays, the JSON file name and a request to save after expanding. The refresh
     * animation started here ends on PLAYLIST_EXPANDED or on an ERROR with ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239663_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239663/playlist_351623_214224_239663";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        // The skeleton goes into the manager's static slot before the service is started; the
        // intent carries only resource ids and names.
        Audio239663_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239663_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239663_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239663_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239663_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239663_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on the first call and swapping its
     * playlist afterwards. It then scrolls to the position savePlaylistState stored under
     * listIndex. When both the playlist and the service are present, it also consumes a pending
     * autoplay request.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio239663));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        int listIndex;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            // Example: with listIndex 7 saved, the list reopens with row 7 in view. With no saved
            // value the index is 0, the top.
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service the autoplay request stays pending, and onServiceConnected consumes it
        // instead.
        if (currentPlaylist != null && audioService != null)
        {
            // An explicit index is cleared after this check whether or not playback started.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or when it is paused on a
                // different list. A pause on this same list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (!shouldAutoPlay)
            {
                return;
            }
            else
            {
                // Track 0 starts under the same rule as an explicit index: the service must be
                // stopped, or paused on another playlist.
                boolean isSame = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Row taps from the adapter. A negative index, such as a position not bound to a row, is
     * ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getString(R.string.Audio239663_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239663");
    }

    /**
     * Marks the index as current. Then, if the adapter has an item at that index and the service
     * is present, it hands the service this playlist and sends the play action with the index. A
     * call made before the service connects changes only the current index.
     */
    private void playTrack(int trackIndex)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        // recyclerView must be non-null here. The adapter lookup makes sure the index has an item
        // before anything is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            // startPosition 0 and autoplay off are set before the request, as the context-menu
            // pause and stop branches also do.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updateControls take the new
            // now-playing text.
            trackTitleView = null;
            // When the service is not bound, the play intent is also used to bind, and the
            // controls update once the connection arrives. When it is bound, they update now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Shuffle and repeat live in this named file. getPreferences, by contrast, holds this
     * activity's list position and playback state.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the shown playlist and the indicator, and stores its enum
     * name; commit writes to storage before returning. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences preferences = getSettingsPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the shown playlist, shuffling it when shuffle is turned on, and on the
     * service's playlist. The service's list is shuffled only when there is no shown playlist, or
     * when isSamePlaylist says it differs from the shown one. The mode's enum name is stored under
     * PLAYLIST_MODE, which getShuffleMode reads.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                boolean mustShuffle;

                if (currentPlaylist != null)
                {
                    mustShuffle = !playlist.isSamePlaylist(currentPlaylist);
                }
                else
                {
                    mustShuffle = true;
                }
                if (mustShuffle)
                {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences preferences = getSettingsPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads the stored enum name, with OFF as the default. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException. The playlist, service and OFF
     * fallbacks are reached only when the preferences object is null.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getSettingsPrefs();
        RepeatMode repeatMode = preferences != null ?
            RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) :
            null;

        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getSettingsPrefs();
        ShuffleMode shuffleMode = preferences != null ?
            ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) :
            null;

        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, along with the playlist's playback state name and
     * current index. The row is 0 when no row is fully visible, as with an empty list or a row
     * taller than the screen.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
            {
                firstItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu. The share item is forced into the bar with an icon when
     * shareActionEnabled is set, and removed otherwise. The refresh item is kept only when
     * needRefresh is set, and a pending refresh animation starts as soon as the item is captured.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefresh can now expand the item, which clears progressPending.
            if (progressPending)
            {
                startRefresh();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu, with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat radio entries that match the stored
     * modes, so changes made with the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                menuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int id = 0;
                // Any mode without its own case maps to the off entry.
                switch (getRepeatMode())
                {
                    case OFF:
                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. An item left unhandled is passed on to the base class; this
     * includes the two shuffle entries, which never set handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position, then expands the playlist again from the resources; the
            // refresh animation runs until the manager reports back.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio239663_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239663");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat entries act only when a playlist is shown; otherwise the item goes to the
            // base class.
            case R.id.repeat_mode_off:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The stop request goes straight to the service, without the startPosition and
            // autoplay resets that the context-menu stop makes.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            // The share text is chosen in this order. First comes the service's now-playing text,
            // unless it is empty or the no_track string, followed by the uri of a remote current
            // item. Next comes the shown playlist's current item through buildShareText. Last
            // comes the TrackNames fallback. Example: now-playing "Song" with remote uri U gives
            // the listening_to text for "Song", then a space and U.
            case R.id.share:
            {
                String listeningTo = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    listeningTo = buildShareText(currentPlaylist.getCurrentItem());
                }
                // This fallback is also reached when the service text was empty or no_track and
                // the current item was not remote.
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when the service's playlist is the one shown, as isSamePlaylist judges. Most
     * controls act on the service only in that case and act locally otherwise.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row's track index and its
     * group id is the action, which onContextItemSelected decodes. Nothing is added for an index
     * outside the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = currentPlaylist.getItem(trackIndex);

            if (audioItem != null)
            {
                // The row's title becomes the menu header. Without an item, the generic title is
                // used and the info entry is left out.
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio; hasTelephony also reports true when no
            // telephony manager is available.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE_TRACK, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_TRACK, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM_TRACK, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Takes the track index from the item id and the action from the group id. An id of -1 and
     * unknown groups go to the base class; every known group counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Only records the item and opens the waiting dialog; onPrepareDialog starts the fetch
            // for it.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Writing a system sound needs the write-settings grant first and the storage
            // permission second. Each step stores the request and index for the next one. The two
            // branches below work the same way.
            case CONTEXT_MENU_GROUP_RINGTONE_TRACK:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_TRACK:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_TRACK:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            }
            // Shares a single row using buildShareText, with the TrackNames fallback when that
            // gives an empty string. Errors are shown as toasts, and no intent is started.
            case CONTEXT_MENU_GROUP_SHARE_TRACK:
            {
                if (shareEnabled)
                {
                    String listeningTo = "";
                    Intent intent = null;

                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            listeningTo = buildShareText(audioItem);
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // For a remote, non-live item, builds a play intent for AudioService. It carries the
            // index, player type 0, the playlist id, the manager's action prefix, the title when
            // there is one, and a nested PendingIntent that loads the playlist file. The play
            // intent is wrapped in a PendingIntent and handed to the cache service with the
            // download request.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from IdGenerator.next(). Two
                        // PendingIntents whose intents differ only in extras and share a request
                        // code would resolve to the same one.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String audioTitle = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239663_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                        {
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio239663_PlaylistManager.createLoadIntent(this, "Audio239663_playlist.json");
                        // The nested PendingIntent wraps the manager's load intent for
                        // Audio239663_playlist.json and gets a code of its own.
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null)
                        {
                            // With the cache service bound, the request goes through its method.
                            // Otherwise the service is started with a DOWNLOAD intent carrying the
                            // uri, autoplay set to true and the same PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, intent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio239663_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239663");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without playback for remote, non-live items, using the same
            // bound-or-intent fallback.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling works only through the bound cache service; there is no intent fallback
            // here.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
            {
                if (currentPlaylist != null && audioCacheService != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both play groups behave alike: they play the row and log the event.
            case CONTEXT_MENU_GROUP_PLAY_TRACK_ONE:
            {
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio239663_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239663");
                break;
            }
            case CONTEXT_MENU_GROUP_PLAY_TRACK_TWO:
            {
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio239663_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239663");
                break;
            }
            // Pause is sent only when the service is on this playlist and the index is valid. The
            // index itself is not sent, so the service pauses whatever it is playing.
            case CONTEXT_MENU_GROUP_PAUSE_TRACK:
            {
                boolean shouldPause = (audioService != null && currentPlaylist != null && isPlayingCurrentPlaylist() && currentPlaylist.isValidIndex(trackIndex));

                if (shouldPause)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STOP_TRACK:
            {
                boolean shouldStop = (audioService != null && currentPlaylist != null && isPlayingCurrentPlaylist() && currentPlaylist.isValidIndex(trackIndex));

                if (shouldStop)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            }
            // Resets a track's saved progress to 0. When the service is on this playlist and the
            // index is valid, it also calls seekTo(0), which applies to the service's current
            // track. In both paths the stored progress changes only when the cache service is
            // bound. The list is redrawn after either path acts.
            case CONTEXT_MENU_GROUP_CLEAR_PROGRESS:
            {
                if (audioService != null && currentPlaylist != null)
                {
                    boolean shouldRefresh = false;
                    boolean shouldStop = (isPlayingCurrentPlaylist() && currentPlaylist.isValidIndex(trackIndex));

                    if (shouldStop)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        }
                        shouldRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file for the row's uri, through the bound cache service or
            // through a DELETE intent.
            case CONTEXT_MENU_GROUP_DELETE_AUDIO:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Stores the request first. If the storage permission is already granted, it sets the sound at
     * once and clears the pending state. Otherwise it asks for the permission, either directly or
     * after a rationale dialog. The answer arrives in onRequestPermissionsResult, which reads the
     * stored track index because the permission request carries only the code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // Uses the stored code, which the listener reads from the
                                // activity.
                                ActivityCompat.requestPermissions(Audio239663.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining, or any other button, drops the pending request.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Codes other than the three sound codes set nothing and only clear the pending state.
            switch (requestCode)
            {
                case REQUEST_RINGTONE:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and switches on the button pressed. Dismissing with back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Applies the pending sound when the first result is granted. An empty result array, as when
     * the request was interrupted, sets nothing. The pending state is cleared afterwards in every
     * case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and offers the system write-settings screen for this package;
     * onActivityResult continues from there. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The runtime write-settings grant exists from API 23 (M). Earlier versions always report
     * true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) :
            true;
    }

    // Toggles the current-time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current-time text: with blinkState false it hides the text and sets
        // the flag, and the next tick shows it again. With no cached text view, nothing changes
        // and the phase stays where it is.
        @Override
        public final void run()
        {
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
     * Connection for AudioService, used both by the bind in onStart and by the bind in playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance comes from the binder's serviceRef, and the code below checks
            // it for null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The controls reflect the service at once, before the playlist checks.
            updateControls();

            // A service that is paused on this playlist stops the blink timer.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.stop();
                }
            }
            if (currentPlaylist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no playlist, or an empty one, gets the shown playlist without
                // starting playback.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.isSamePlaylist(serviceList))
                {
                    // For the same playlist, the service's instance becomes the shown one, so the
                    // list and the service share the current index and state.
                    currentPlaylist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A pending autoplay request that updateAdapter could not serve for lack of a
                // service is played here, and an explicit index takes precedence over track 0.
                // Unlike updateAdapter, no stopped-or-paused check is made here.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }
            // The indicators follow the stored modes.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect, the service selects the shared cache file and
     * then merges this activity's own cache file into it, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio239663_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Also clears playlistTask.
            cacheServiceBound = false;
            playlistTask = null;
        }
    };

    /**
     * Fills the info fields from the item and optional stream metadata, then shows the info
     * dialog. The task fields are cleared at once, while the dialog work is posted to handler so
     * it runs on the main thread.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The value is compared by reference with what ShoutcastInfo.empty() returns,
                    // and null is treated the same way. Either case gives only the item's title
                    // and no stream section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the stream is added under the item title, after a
                        // blank line.
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = trackInfoItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = trackInfoItem.title;
                        }
                        // The stream section has one value per line: online when status is nonzero
                        // and offline otherwise, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are always blank here, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the uri differs from
                    // lastTrackInfoHtml.
                    if (isNewTrackInfo(trackInfoItem.uri))
                    {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null uri; otherwise true when the uri differs from lastTrackInfoHtml.
     */
    private boolean isNewTrackInfo(String uri)
    {
        return (uri != null && !uri.equals(lastTrackInfoHtml));
    }

    /**
     * Creates each of the two managed dialogs once; later shows reuse them and pass through
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate waiting dialog; cancelling it stops a running fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled, and its item and the dialog are
                        // dropped along with it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated without a parent; the AlertDialog supplies the frame.
                // onSaveInstanceState reads the scroll position from this view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Both ways of closing reset showingTrackInfo, so onPrepareDialog and the
                        // saved state know the dialog is gone.
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each show. For the info dialog it fills the five sections from the stored
     * fields. For the waiting dialog it starts the fetch for gettingTrackInfo, or reports that no
     * item is available.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Each section below follows one rule: its heading, divider line and text are
                // visible only when the value is non-empty, and otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null)
                {
                    View headingView;
                    View lineView;
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // A null or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is reapplied only here, inside the
                            // description section.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting delays the scroll until after the pending layout pass,
                                // when the height of the new text is known.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Reads the item chosen in onContextItemSelected, or the one restored from the
                // saved state.
                final AudioItem trackInfoItem = gettingTrackInfo;

                if (trackInfoItem != null)
                {
                    // A live stream fetches stream metadata by uri through MetadataTask. If the
                    // uri matches lastTrackInfoHtml, the dialog is shown at once without stream
                    // details.
                    if (trackInfoItem.type.isLiveStream())
                    {
                        if (isNewTrackInfo(trackInfoItem.uri))
                        {
                            gettingTrackInfo = trackInfoItem;
                            MetadataTask.LoadListener callback = new Audio239663_TrackInfoLoadListener(this, trackInfoItem);
                            MetadataTask downloader = new MetadataTask(callback);

                            trackInfoTask = downloader;
                            downloader.execute(new String[]{ trackInfoItem.uri });
                        }
                        else
                        {
                            showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfo = trackInfoItem;
                        MetadataListener callback = new Audio239663_TrackMetadataCallback(this, trackInfoItem);
                        // Bundled assets are read through an AssetFileDescriptor. The path gets
                        // the playlist folder as a prefix when one is set, so folder music with
                        // uri a.mp3 gives music/a.mp3.
                        if (trackInfoItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String path = trackInfoItem.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, for example when the file is missing.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // On failure the fetch state is dropped, and an error runnable is
                                // posted instead of a result.
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio239663_TrackInfoErrorRunnable(this, trackInfoItem));
                                }
                            }
                        }
                        else
                        {
                            // Other non-live items are read by a FileInfoLoader given the uri.
                            FileInfoLoader fileInfoLoader = new FileInfoLoader(callback);

                            trackInfoTask = fileInfoLoader;
                            fileInfoLoader.execute(new String[]{ trackInfoItem.uri });
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after a restore that lost it, the waiting
                    // dialog is removed and a toast says the track info could not be had.
                    if (handler != null)
                    {
                        handler.post(new Audio239663_TrackInfoUnavailableRunnable(this));
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * On return from the write-settings screen, a stored request continues with the storage step
     * if writing is now allowed; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * telephony manager is available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets a track as the system sound of the given type through SetRingtoneService. This requires
     * mounted external storage, a valid index, a non-live item and, for ringtones, a phone radio;
     * each failed check ends in a toast. SetRingtoneReceiver is registered for the RINGTONE_SET
     * and ERROR broadcasts from that service.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        boolean setReady = Environment.MEDIA_MOUNTED.equals(state);

        if (setReady)
        {
            AudioItem audioItem = null;

            if (currentPlaylist != null)
            {
                if (currentPlaylist.isValidIndex(trackIndex))
                {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTrackTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The playlist folder travels with the item, just as it prefixes the
                            // asset path in onPrepareDialog.
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTrackTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. The callers in this class pass only those three.
     */
    private String getTrackTypeName(int ringtoneType)
    {
        String name = null;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * Builds the listening_to text for one item. A titled item gives its title followed by artist,
     * album and year in brackets, comma-separated and skipping empty ones, then a space and the
     * uri when the item is remote. An untitled item gives its uri. Example: title T, artist A, no
     * album, year Y and remote uri U give T (A, Y) U. With no item, or no title and no uri, the
     * format receives an empty string.
     */
    private String buildShareText(AudioItem audioItem)
    {
        String listeningTo = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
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
                listeningTo = title;
                if (audioItem.isRemote())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                {
                    listeningTo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service. Previous and next go to
     * the service only when it is playing this playlist. Shuffle toggles between its two modes,
     * and repeat cycles through its three.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // The service takes the shown playlist and starts at its current index, or
                        // at 0 when there is no playlist, with startPosition reset to 0.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getString(R.string.Audio239663_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio239663");
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // When the service is not on this playlist, previous and next only move the shown
                // playlist's current index, with next marked as a manual advance. The list is
                // redrawn so the selection moves.
                case R.id.prev:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
                    break;
                }
                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            currentPlaylist.next(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF,
                    // each with its own toast.
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case ALL_TRACKS:
                        {
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        case OFF:
                        {
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists, it only
     * sets progressPending for onCreateOptionsMenu to replay.
     */
    private void startRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void stopRefresh()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Updates the seek bar and current time from the service, then schedules itself again 1000 ms
     * later while the service is playing. It stops when the service stops playing or when onStop
     * clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    // A position of -1 from the service is passed on unchanged: SeekBar clamps it
                    // to its minimum, and the time shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Refreshes the control strip. When the service is on this playlist, the seek bar is enabled,
     * sized to the track duration and set to the position, and a seek listener is attached.
     * Otherwise everything shows the idle, no_track state and the list is redrawn.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status exists or the status is still no_track. A restored or error title
                    // therefore survives later refreshes.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 means it is not known, and it shows as 0:00.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second updater; each call made while the service is playing
                    // posts another run.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Each refresh replaces the previous listener. A user drag seeks the service only
                // while it still plays this playlist, but the time text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // audioService is non-null here because of the check above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist file, passing a maximum age in milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to a fresh
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.action.LOAD", null, this, Audio239663_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239663_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE action starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.action.SAVE", null, this, Audio239663_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239663_playlist.json");
        Audio239663_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the caller says playing and
     * the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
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
     * Sequential shows the plain icon in the secondary tint; shuffle keeps the icon and uses the
     * primary tint.
     */
    private void updateShuffleButton(ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Off shows the repeat icon in the secondary tint, all tracks shows the same icon in the
     * primary tint, and one track shows the repeat-one icon in the primary tint.
     */
    private void updateRepeatButton(RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces any earlier filter, so the primary tint set next is
                    // the one shown.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Each of these setters caches its view on first use. onStop clears trackTitleView and
     * seekBar, but not the time views.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Stops the blink and makes the time visible; it does nothing before the time view has been
     * cached.
     */
    private void resetTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty, and a file exists at the path
     * the cache service gives for that name.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist playlist)
    {
        // With no service playlist, the given playlist is simply handed over. With a different
        // playlist that isSamePlaylist matches, the service's current track carries over. Its
        // index is kept when that index still holds the service's current item; otherwise the item
        // is looked up in the given playlist, first as an item and then by uri. An index that is
        // not valid there leaves the current index unchanged. A playlist that does not match is
        // left alone, and nothing is handed over.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.equals(currentPlaylist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    // Example: a service at index 4 whose list holds its current item at 4 keeps
                    // 4; if the item has moved, indexOf finds the new position.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = playlist.indexOf(audioItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the playlist whenever the service
                // has a playlist and the method has not returned.
                playlist.playbackState = audioService.getState();
            }
            // The new playlist is handed over with startPosition 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives AudioService broadcasts and updates the controls. Every broadcast is ignored while
     * the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Playing refreshes all controls. Preparing shows the new title, the pause
                    // button and a zeroed bar. Paused shows play, and Stopped zeroes the bar and
                    // blanks a real title. The list is redrawn after every state.
                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.stop();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty title becomes no_track. A title that arrives while the service is
                // stopped blanks the line instead, unless the line still shows no_track.
                String trackTitle = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title line.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's answers. A loaded or expanded playlist becomes
     * currentPlaylist, keeping the shuffle and repeat modes read before the swap, and is synced
     * into the service and shown. A load failure starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True when the service has no playlist or one matching the shown one; in that
                // case the new playlist is also handed to the service directly.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                RepeatMode repeatBefore = getRepeatMode();
                ShuffleMode shuffleBefore = getShuffleMode();
                Playlist selectedPlaylist = Audio239663_PlaylistManager.getCurrentPlaylist();
                if (selectedPlaylist != null)
                {
                    currentPlaylist = selectedPlaylist;
                    currentPlaylist.repeatMode = repeatBefore;
                    currentPlaylist.shuffleMode = shuffleBefore;
                    syncServicePlaylist(currentPlaylist);
                    updateAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded playlist is saved back through the manager at once.
                    savePlaylist();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is built again from the resources.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a loaded playlist, but with no explicit save, because the
                // expand request asked the manager to save after expanding.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                RepeatMode repeatBefore = getRepeatMode();
                ShuffleMode shuffleBefore = getShuffleMode();
                Playlist selectedPlaylist = Audio239663_PlaylistManager.getCurrentPlaylist();
                if (selectedPlaylist != null)
                {
                    currentPlaylist = selectedPlaylist;
                    currentPlaylist.repeatMode = repeatBefore;
                    currentPlaylist.shuffleMode = shuffleBefore;
                    syncServicePlaylist(currentPlaylist);
                    updateAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when no playlist came back.
                stopRefresh();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239663.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error ends the refresh animation; load and save errors change
                // nothing here.
                String stateName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (stateName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefresh();
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Reconciles the cache service's per-track status with the files on disk and the current playback state.
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Owning activity. It must be set before execute, because doInBackground reads its fields
         * on the background thread without a null check.
         */
        Audio239663 audioActivity;

        /**
         * Walks the shown playlist on a background thread and corrects each ready cache entry. A
         * downloaded flag whose file is missing, or set while caching is off, is cleared. A
         * DOWNLOADED state without the flag turns into the flag when the file exists, and into
         * NONE otherwise. With the service present, queued entries are requested when
         * auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and the current
         * track gets STREAMING, PLAYING or PAUSED. The loop stops early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean itemsUpdated = false;
            if (audioActivity.currentPlaylist != null && audioActivity.audioCacheService != null)
            {
                AudioItem playlistItem;
                String canonicalUrl;
                boolean isCurrentTrack;
                boolean keepLocal = CacheSettings.isCacheEnabled();
                boolean cancelQueued = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                if (audioActivity.audioService != null)
                {
                    boolean isSame = audioActivity.currentPlaylist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty(), and the current-track marks below are set only for the
                    // same playlist.
                    currentItem = isSame ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int ixItem = 0, numItems = audioActivity.currentPlaylist.size(); ixItem < numItems && !isCancelled(); ++ixItem)
                    {
                        playlistItem = audioActivity.currentPlaylist.getItem(ixItem);
                        if (playlistItem != null)
                        {
                            canonicalUrl = playlistItem.uri;
                            isCurrentTrack = playlistItem.isSameAs(currentItem);
                            if (audioActivity.audioCacheService.isReady(canonicalUrl))
                            {
                                CacheItem cacheEntry = audioActivity.audioCacheService.getItem(canonicalUrl);
                                if (cacheEntry.downloaded)
                                {
                                    if (!(keepLocal && audioActivity.cachedFileExists(cacheEntry.fileName)))
                                    {
                                        // Clearing the flag, setting it, and resetting the status
                                        // to NONE each count as a change that needs a redraw.
                                        audioActivity.audioCacheService.setDownloaded(canonicalUrl, false);
                                        itemsUpdated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheEntry.state == CacheState.DOWNLOADED)
                                    {
                                        if (keepLocal && audioActivity.cachedFileExists(cacheEntry.fileName))
                                        {
                                            audioActivity.audioCacheService.setDownloaded(canonicalUrl, true);
                                        }
                                        else
                                        {
                                            audioActivity.audioCacheService.setStatus(canonicalUrl, CacheState.NONE);
                                        }
                                        itemsUpdated = true;
                                    }
                                }
                                CacheState state = cacheEntry.state;
                                // Example: with auto-download on, a QUEUED remote, non-live item
                                // is requested again, while live streams and local items are
                                // skipped.
                                if (cancelQueued && state == CacheState.QUEUED)
                                {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
                                    {
                                        audioActivity.audioCacheService.requestDownload(playlistItem.uri);
                                    }
                                }
                                else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                                {
                                    // A playing mark on any track that is not the service's
                                    // current track in this playlist is reset to STOPPED.
                                    if (!isSame || !isCurrentTrack)
                                    {
                                        audioActivity.audioCacheService.setStatus(canonicalUrl, CacheState.STOPPED);
                                        itemsUpdated = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and unchanged otherwise.
                            if (isSame && isCurrentTrack)
                            {
                                if (audioActivity.audioService.isPlaying())
                                {
                                    if (audioActivity.audioService.isStreaming())
                                    {
                                        audioActivity.audioCacheService.setStatus(canonicalUrl, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioActivity.audioCacheService.setStatus(canonicalUrl, CacheState.PLAYING);
                                    }
                                    itemsUpdated = true;
                                }
                                else if (audioActivity.audioService.isPaused())
                                {
                                    audioActivity.audioCacheService.setStatus(canonicalUrl, CacheState.PAUSED);
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the download flags are reconciled.
                    for (int ixItem = 0, numItems = audioActivity.currentPlaylist.size(); ixItem < numItems && !isCancelled(); ++ixItem)
                    {
                        playlistItem = audioActivity.currentPlaylist.getItem(ixItem);
                        if (playlistItem != null)
                        {
                            canonicalUrl = playlistItem.uri;
                            if (audioActivity.audioCacheService.isReady(canonicalUrl))
                            {
                                CacheItem cacheEntry = audioActivity.audioCacheService.getItem(canonicalUrl);
                                if (cacheEntry.downloaded)
                                {
                                    if (!(keepLocal && audioActivity.cachedFileExists(cacheEntry.fileName)))
                                    {
                                        audioActivity.audioCacheService.setDownloaded(canonicalUrl, false);
                                        itemsUpdated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheEntry.state == CacheState.DOWNLOADED)
                                    {
                                        if (keepLocal && audioActivity.cachedFileExists(cacheEntry.fileName))
                                        {
                                            audioActivity.audioCacheService.setDownloaded(canonicalUrl, true);
                                        }
                                        else
                                        {
                                            audioActivity.audioCacheService.setStatus(canonicalUrl, CacheState.NONE);
                                        }
                                        itemsUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (audioActivity.currentPlaylist != null)
            {
                AudioCacheService acs = audioActivity.audioCacheService;
            }
            // The result says whether any entry changed.
            return new Boolean(itemsUpdated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the work finishes. The list is redrawn only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean updated = ((Boolean)result).booleanValue();
            if (!isCancelled() && updated && audioActivity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * "Audio" is also the category string used in this class's analytics calls.
     */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }
}
