/*
 * Drives one audio playlist screen. It builds or loads the playlist, binds to the playback and
 * cache services, and mirrors their state in the player controls and the list. Loading and
 * expanding the playlist are delegated to Audio239651_PlaylistManager through service intents; the
 * results come back as local broadcasts, which replace the playlist and hand it to the playback
 * service. Playback broadcasts update the seek bar, title and play/pause buttons only while the
 * service holds a playlist equal to ours. Track info is fetched when the waiting dialog (id 3) is
 * prepared and shown in the track-info dialog (id 2), whose fields are kept in the saved state.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity serves as the click listener for the player buttons, and as the item-click and
 * context-menu listener for the playlist adapter, which receives this object in refreshAdapter.
 */
public class Audio239651 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  
  private static boolean sFirstRun = true;
  
  /**
   * Shared by all instances; here it only decides whether the activity is enabled, using the key
   * none.
   */
  private static ActivityHelper andromoHelper = new ActivityHelper();
  
  /**
   * Name of the shared-preferences file that holds the shuffle and repeat modes between runs;
   * getAudioPreferences opens it in private mode.
   */
  private static final String INTENT_NAME = "com.dalvitix.dev16.greekaudiobible.AudioActivity";
  
  /**
   * Preference keys under which the enum constant names of the shuffle and repeat modes are
   * stored.
   */
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  
  /**
   * Context-menu group ids that also serve as permission request codes. This way
   * onRequestPermissionsResult can tell which sound type a WRITE_EXTERNAL_STORAGE grant was for.
   */
  private static final int PERMISSION_GROUP_RINGTONE = 1;
  
  private static final int PERMISSION_GROUP_NOTIFICATION_SOUND = 2;
  
  private static final int PERMISSION_GROUP_ALARM_SOUND = 3;
  
  /**
   * Further context-menu group ids. onContextItemSelected switches on the group and reads the item
   * id as the playlist index.
   */
  private static final int GROUP_SHARE = 4;
  
  private static final int GROUP_TRACK_INFO = 6;
  
  private static final int GROUP_CACHE_SUBGROUP = 11;
  
  private static final int GROUP_DOWNLOAD_NOW = 12;
  
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  
  private static final int MENU_GROUP_PLAY = 14;
  
  private static final int MENU_GROUP_PLAY_TOP = 15;
  
  private static final int MENU_GROUP_PAUSE = 16;
  
  private static final int MENU_GROUP_STOP = 17;
  
  private static final int MENU_GROUP_RESTART = 18;
  
  private static final int GROUP_DELETE = 19;
  
  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to resume a
   * pending sound request.
   */
  private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
  
  /**
   * Managed-dialog ids for showDialog and removeDialog, dispatched on in onCreateDialog and
   * onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  
  private static final int DIALOG_WAITING = 3;
  
  /**
   * Last background color from applyColors; -1 there means keep the current color.
   */
  private int controlsBackgroundColor;
  
  /**
   * Text last passed to setTrackTitle. It is saved across re-creation and compared with the
   * no_track string to tell a real title from the placeholder.
   */
  private String statusText;
  /**
   * Taken from the binder's service reference on connect and cleared in onDestroy. It can be null
   * at many points, so every use checks it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * Local receivers, registered in onStart and unregistered and nulled in onStop; the null checks
   * keep each from being registered twice.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background cache reconciliation; cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
   * and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  
  /**
   * Contents of the track-info dialog. They are filled before showDialog by fillTrackInfo or by a
   * listener class, and saved and restored with the instance state, so a re-created dialog shows
   * the same text.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up; non-null from the context-menu request until the result or
   * a cancel. It is parcelled into the saved state, and on restore its presence makes onCreate
   * load the playlist with 0 instead of one day.
   */
  AudioItem gettingTrackInfo;
  /**
   * Running lookup, kept so that cancelling the waiting dialog and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Stream uri recorded after a failed status-page fetch; isNewTrackInfo skips fetching a uri
   * equal to it. It is volatile, so a write from another thread is seen by the main thread.
   */
  volatile String lastInvalidPageHtml;
  /**
   * True when the track resources must be expanded by the playlist manager. It selects the load,
   * expand and save paths in onCreate, onRestart and onStop, and is kept in the saved state.
   */
  private boolean playlistExpandable;
  private boolean pendingPlaylistSync;
  
  /**
   * True while the Activity is being re-created for a configuration change.
   */
  
  private boolean retainingInstance;
  
  protected RecyclerView recyclerView;
  
  protected LinearLayoutManager layoutManager;
  
  /**
   * Refresh action from the options menu. It is null before the menu exists or when
   * needRefreshAction is false, and startRefreshing and stopRefreshing expand or collapse its
   * action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when refresh progress is asked for before the menu exists; onCreateOptionsMenu then shows
   * it. It is saved across re-creation.
   */
  private boolean progressPending;
  /**
   * Keeps the refresh item in the options menu; it is set only when the playlist is expandable.
   */
  private boolean needRefreshAction;
  
  /**
   * True while the track-info dialog should be up. onPrepareDialog fills the dialog only when it
   * is set, and OK or cancel clears it.
   */
  boolean showingTrackInfo;
  
  private Playlist playlist;
  
  private TrackInfoTask pendingLoadTask;
  
  /**
   * Views looked up lazily by the setters. onStop clears seekBar and trackTitleView so the next
   * lookup finds the current views.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * Starts at -1; read here only as the index for a fallback share name from TrackNames.getName.
   */
  int currentTrackIndex = -1;
  
  /**
   * Group (1, 2 or 3) and playlist index of a sound request that is waiting on a permission dialog
   * or the settings screen; -1 when none is pending. The two are set and cleared together.
   */
  private int pendingPermissionGroup = -1;
  
  private int pendingPermissionItem = -1;
  
  /**
   * Type of player to use for audio streams.
   */
  
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * A single toast reused by showToast, so each new status message replaces the text of the same
   * toast.
   */
  private Toast statusToast = null;
  
  /**
   * ARGB tints for the controls: white at alpha 0xDF, until a toolbar theme or applyColors sets
   * other values.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;
  
  /**
   * True if we are bound to the AudioService.
   */
  
  private boolean serviceBound = false;
  
  /**
   * Set when bindService is called and cleared in onStop. Together with serviceBound it stops
   * onStart from binding twice.
   */
  private boolean bindingPending = false;
  
  /**
   * Context-menu capabilities. They are not changed anywhere in this class, so the sound entries
   * are never added and the share entry is.
   */
  private boolean canSetRingtone = false;
  
  private boolean canSetNotificationSound = false;
  
  private boolean canSetAlarmSound = false;
  
  private boolean canShare = true;
  
  private boolean showShareMenuItem = true;
  
  /**
   * Flipped on every blink tick. The visibility applied is the value before the flip, so the time
   * text alternates between shown and hidden.
   */
  private boolean blinkVisible = false;
  
  /**
   * Created during construction, so it is bound to the main thread's looper; runnables posted to
   * it may touch dialogs and views.
   */
  private final Handler handler = new Handler();
  
  private int lastRotation = -1;
  
  /**
   * Track index from the AutoPlayTrack extra of a fresh launch, or -1. Whichever of
   * onServiceConnected and refreshAdapter first finds both playlist and service plays it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Brings this screen in line with the playback service once bound: it refreshes the controls,
   * restarts the blink for a paused playlist, and then reconciles the two playlists.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service, and get() can yield null, which is why
      // every later use is checked.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      
      updatePlaybackUi();
      isLoggingEnabled();
      
      // A paused service that plays our playlist resumes the blinking time display.
      if (audioService != null && isPlayingPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      
      // Merge our playlist with the one the service already has, or hand ours over.
      
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        
        // The service already holds a non-empty list. If isSamePlaylist matches, the service's
        // instance replaces ours, so our current index and order follow playback. A different list
        // is left in the service, and ours is not handed over.
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSamePlaylist(serviceList)) {
            playlist = serviceList;
            // Start position 0, and autoplay taken from isCacheAvailable, which returns false, so
            // no playback starts here.
            audioService.startPosition = 0;
            audioService.setAutoPlay(isCacheAvailable());
            isCacheAvailable();
            
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(serviceList);
            }
          }
        }
        else {
          // With an empty or absent service list, ours is handed over without starting playback.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(isCacheAvailable());
        }
        
        isCacheAvailable();
        
        // An auto-play request from the launch intent wins over a pending sync. It is consumed
        // here so refreshAdapter will not play it again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingPlaylistSync = false;
        }
        else if (pendingPlaylistSync) {
          playTrack(0);
          pendingPlaylistSync = false;
        }
      }
      
      updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };
  
  /**
   * Connects to the cache service. The connection only changes the cache file selection and the
   * cacheBound flag.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      
      if (audioCacheService != null) {
        // Points the cache service at audio_cache.dat and then loads and merges
        // Audio239651_cache.dat, in that order.
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.loadAndMerge("Audio239651_cache.dat");
      }
      isCacheAvailable();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Drops the deferred load task along with the binding.
      pendingLoadTask = null;
      isCacheAvailable();
    }
  };
  
  /**
   * Toggles the current-time view on BlinkTimer's schedule. startTimeBlink runs it while the
   * service is paused on our playlist, and stopTimeBlink halts it and forces the time visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    
    @Override
    public final void run() {
      // Does nothing until the time view has been looked up, so early ticks change neither view
      // nor flag.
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
   * Self-rescheduling one-second tick. It copies the service position into the seek bar and time
   * text and reposts itself only while the service is playing. A position of -1 means none and is
   * shown as 0:00.
   */
  private Runnable seekBarUpdater = new Runnable() {
    
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(formatTime(seekPosition));
          }
          else {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          
          // Stopping here ends the tick. updatePlaybackUi starts it again when a later refresh
          // finds the service playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
          return;
        }
        
        isLoggingEnabled();
      }
    }
  };
  
  @Override
  protected final boolean isActivityEnabled() {
    // Enabled state comes from the shared helper, with none as the key.
    return andromoHelper.isEnabled(this, "none");
  }
  
  @Override
  public final String[] getActivityClasses() {
    // Class names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio239651_activity_title);
  }
  
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Setup order: inflate the controls, wire the buttons, build the list, restore the saved state,
   * and only then decide how to obtain the playlist. The playlist decision reads flags restored
   * just before it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setActivityTitle(R.string.Audio239651_activity_title);
    
    // The stub is inflated with its inflated id cleared, so the inflated root keeps the id from
    // its own layout rather than taking one from the stub.
    ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(ViewStub.NO_ID);
      
      if (controls.inflate() == null) {
        // If layout inflate fails, don't show the music controls.
        
        controls.setVisibility(View.GONE);
      }
    }
    
    // Buttons are looked up only when not already cached, the same lazy pattern that
    // updatePlayPauseButtons follows.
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
    
    ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
    
    if (previousButton != null) {
      previousButton.setOnClickListener(this);
    }
    
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    
    // recyclerView is used here and later without a null check, so the layout must contain
    // R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // skipExpand becomes true when the track-info dialog was up or a lookup was pending. In that
    // case the saved playlist is requested with 0 instead of DAY_IN_MILLIS.
    boolean skipExpand;
    
    if (savedInstanceState != null) {
      skipExpand = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = skipExpand;
      // Keys here must match those written in onSaveInstanceState; the scroll position defaults to
      // 0 when it was not saved.
      lastInvalidPageHtml = savedInstanceState.getString("LastBad7Html");
      
      gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      
      if (gettingTrackInfo != null) {
        skipExpand = true;
      }
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      
      // A saved status line is written back to the title view right away.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      skipExpand = false;
    }
    
    Intent newIntent = getIntent();
    
    // Extras are read only on a fresh launch, so re-creation after a configuration change does not
    // start the requested track again.
    if (newIntent != null && savedInstanceState == null) {
      autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
      newIntent.getBooleanExtra("fromNotification", false);
    }
    
    // Cleared on every creation, so only a later event can ask for the first track to be started.
    pendingPlaylistSync = false;
    
    // If the manager is already loading or expanding, no new request is sent. The screen waits for
    // its broadcast and shows refresh progress when an expansion is running.
    if (!Audio239651_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio239651_track_types, R.array.Audio239651_track_files);
      
      // Expandable track lists go through the manager. Its PLAYLIST_LOADED broadcast supplies the
      // playlist, and PLAYLIST_NOT_LOADED starts an expansion.
      if (playlistExpandable) {
        needRefreshAction = true;
        
        loadPlaylist(!showingTrackInfo && !skipExpand
            ? DateUtils.DAY_IN_MILLIS
            : 0L);
      }
      else {
        // Otherwise the playlist is built at once from the track resource arrays, with shuffle and
        // repeat modes from the saved preferences, and the adapter is filled immediately.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        
        expander.path = "Audio239651/playlist_351623_214224_239651";
        
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio239651_track_files, R.array.Audio239651_track_titles, R.array.Audio239651_track_descriptions, R.array.Audio239651_track_types);
        
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.shuffleMode = getPlaylistMode();
        tracks.repeatMode = getRepeatMode();
        tracks.id = getClass().getName();
        playlist = tracks.build();
        
        refreshAdapter();
      }
    }
    else {
      // Only a fresh launch recomputes these flags; after re-creation the restored values stay.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239651_track_types, R.array.Audio239651_track_files);
      }
      
      if (Audio239651_PlaylistManager.isExpanding(this)) {
        startRefreshing();
      }
    }
    
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // If we have a contentAdLayout in this layout, load it with ads.
    
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
    if (display != null) {
      lastRotation = display.getRotation();
    }
    
    // Set the colors on the player controls.
    
    applyToolbarColors(-1);
  }
  
  /**
   * Calculates and sets the primary and secondary toolbar colors on the controls.
   * 
   * @param primaryColorOverride the primary color to use, or -1 to derive it from the toolbar theme.
   */
  
  private void applyToolbarColors(int primaryColorOverride) {
    // With -1 and no toolbar theme attribute (0), primaryColor keeps its previous value. Opaque
    // white (0xFFFFFFFF) is also -1 as an int, so passing it takes the theme path.
    if (primaryColorOverride == -1) {
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      primaryColor = primaryColorOverride;
    }
    
    // The secondary color starts as the primary color and is darkened against the toolbar theme.
    
    secondaryColor = primaryColor;
    
    // The secondary tint is derived from the primary one against the toolbar theme, so it must be
    // computed after primaryColor is settled.
    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
    }
    
    // Play, pause, previous, next, the title and both time texts take the primary tint. Shuffle
    // and repeat take the secondary tint, which the indicator updates also use for their off
    // state.
    ImageView view = (ImageView)findViewById(R.id.play);
    
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView title = (TextView)findViewById(R.id.track_title);
    
    if (title != null) {
      title.setTextColor(primaryColor);
    }
    
    TextView time = (TextView)findViewById(R.id.time_current);
    
    if (time != null) {
      time.setTextColor(primaryColor);
    }
    
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    
    if (prevView != null) {
      prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView nextView = (ImageView)findViewById(R.id.next);
    
    if (nextView != null) {
      nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    
    if (shuffleView != null) {
      shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    
    if (repeatView != null) {
      repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    
    if (totalTime != null) {
      totalTime.setTextColor(primaryColor);
    }
  }
  
  @Override
  protected final void applyColors(int backgroundColor, int primaryColor) {
    // A background of -1 keeps the current controls background. The primary color is passed on as
    // given, so -1 makes applyToolbarColors derive it from the theme.
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      
      LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
      
      if (controlsContainer != null) {
        controlsContainer.setBackgroundColor(controlsBackgroundColor);
      }
    }
    
    applyToolbarColors(primaryColor);
  }
  
  private static String getEventName() {
    // Always yields audio_event.
    return "Audio".toLowerCase() + "_event";
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    // The player type is read again on every start, so a change made in preferences applies when
    // the screen returns.
    playerType = PodcastPreferences.getPlayerType(this);
    
    // Both services are bound once per start/stop cycle. The START intent always sends player type
    // 0, whatever playerType holds.
    if (!serviceBound && !bindingPending) {
      bindingPending = true;
      
      Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
      
      intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
      
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Receivers are registered with LocalBroadcastManager, so only broadcasts sent in-process
    // through it arrive.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
      
      intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
      
      intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    
    // Refreshes the controls now; if the service is not bound yet, onServiceConnected refreshes
    // them again.
    updatePlaybackUi();
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    
    // For expandable playlists on return: an EXPANDED status from the manager starts a new
    // expansion, and a SAVED status reloads the file with a one-day limit. Other statuses do
    // nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      
      PlaylistStatus status = Audio239651_PlaylistManager.getStatus(this);
      
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    
    // The scroll position and current track are written on every pause, and refreshAdapter scrolls
    // back to that position.
    savePlaylistPosition();
    
    // Set only by onRetainCustomNonConfigurationInstance and cleared here.
    retainingInstance = false;
  }
  
  /**
   * Load new ads when the layout changes.
   */
  
  @Override
  public final void refreshAds() {
    super.refreshAds();
    
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    
    // The playlist is saved only when the manager is not already saving or expanding, so two
    // writes of the same file do not overlap.
    if (playlistExpandable && !Audio239651_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    // A running cache reconciliation is cancelled; onPostExecute checks isCancelled, so it will
    // not touch the list afterwards.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    // Unbinding happens when bound or when a bind is still pending. Both flags are reset so the
    // next onStart binds again.
    if (serviceBound || bindingPending) {
      unbindService(audioServiceConnection);
      unbindService(cacheServiceConnection);
      serviceBound = false;
      bindingPending = false;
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
    
    // Clear pointers to views that could otherwise be leaked.
    
    trackTitleView = null;
    seekBar = null;
    
    // Also clears progressPending, so a menu built later does not bring the refresh progress back.
    stopRefreshing();
  }
  
  @Override
  protected void onDestroy() {
    // A running lookup is cancelled so its listener does not open dialogs on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    
    // Dropping the pending item and the service means no later callback of this instance acts on
    // them; the blink is stopped as well.
    gettingTrackInfo = null;
    audioService = null;
    stopTimeBlink();
    
    super.onDestroy();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a re-creation in progress; the next onPause clears the flag.
    retainingInstance = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    
    // A pending item is saved so the re-created activity knows a lookup was in flight. Restored
    // managed dialogs are prepared again, which restarts the lookup in onPrepareDialog.
    if (gettingTrackInfo != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    
    savedInstanceState.putString("LastBad7Html", lastInvalidPageHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // The scroll offset is read from the live dialog only while it is showing. Otherwise no offset
    // is saved, and restore falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    
    // Null strings are stored as they are, and onPrepareDialog treats null as empty.
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  private void expandPlaylist() {
    // Publishes a playlist built from path, modes and id as the manager's current playlist. It
    // then asks the manager service to expand the track resource arrays into it and save the
    // result.
    Intent createIntentService = new Intent(
      "com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio239651_PlaylistManager.class);
    
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    
    expander.path = "Audio239651/playlist_351623_214224_239651";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    
    // The playlist goes to the manager through a static setter before the intent is sent, because
    // the intent carries only resource ids and the file name.
    Audio239651_PlaylistManager.setCurrentPlaylist(expander.build());
    
    createIntentService.putExtra(
      "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio239651_track_files);
    createIntentService.putExtra(
      "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio239651_track_titles);
    createIntentService.putExtra(
      "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio239651_track_descriptions);
    createIntentService.putExtra(
      "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio239651_track_types);
    createIntentService.putExtra(
      "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
      "Audio239651_playlist.json");
    // SAVE_AFTER_EXPANDING makes the manager write the file itself; this is why the
    // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
    createIntentService.putExtra(
      "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);
    
    startService(createIntentService);
    
    // Progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
    // onStop.
    startRefreshing();
  }
  
  private void refreshAdapter() {
    // Without the list view there is nothing to fill, and no auto-play is attempted either.
    if (recyclerView == null) {
      return;
    }
    
    // The first call creates the adapter with this activity as its click and context-menu
    // listener; later calls only swap the playlist in.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239651));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    
    if (preferences != null) {
      // listIndex comes from savePlaylistPosition, and is 0 when nothing was saved.
      int listIndex = preferences.getInt("listIndex", 0);
      
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    
    // Both playlist and service are needed to auto-play. A stopped service, or one paused on
    // another playlist, starts the track; one paused on this same playlist is left paused. The
    // request is consumed in every case.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        
        autoPlayTrack = -1;
      }
      else {
        // With no auto-play index and no pending sync there is nothing to do, and
        // pendingPlaylistSync keeps its value.
        if (!pendingPlaylistSync) {
          return;
        }
        
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      
      pendingPlaylistSync = false;
    }
  }
  
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    
    playTrack(position);
    
    // These two results are discarded; only the analytics event carries the play.
    getEventName();
    getString(R.string.Audio239651_activity_title);
    
    Analytics.logEvent("Audio", "Play", "Audio239651");
  }
  
  private void playTrack(int index) {
    // Selects the index in our playlist first. Then, if the adapter has an item there and the
    // service is known, it hands the playlist to the service and sends a play intent for that
    // index.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    
    // Without an adapter item at the index, or without a service, only the playlist's current
    // index changes.
    if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      
      intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
      startService(intent);
      
      // Clearing the cached title view makes updatePlaybackUi look it up again and write the new
      // now-playing text.
      trackTitleView = null;
      
      // When the service is not bound, the play intent is also used to bind. The UI refresh then
      // waits for onServiceConnected.
      if (!serviceBound) {
        bindingPending = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      
      updatePlaybackUi();
    }
  }
  
  private SharedPreferences getAudioPreferences() {
    // Private preferences file named by INTENT_NAME, shared by the getters and setters of both
    // modes.
    return getSharedPreferences(INTENT_NAME, Context.MODE_PRIVATE);
  }
  
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    // Applies the mode to service and playlist, then updates the indicator. A null or empty toast
    // text, as from the options menu, shows no toast.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    
    updateRepeatIndicator(repeatMode);
    
    // Save the mode so it can be restored between runs.
    
    SharedPreferences prefs = getAudioPreferences();
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, repeatMode.name());
        // commit writes synchronously, so the stored mode is in place before the toast and before
        // any later read by getRepeatMode.
        editor.commit();
      }
    }
    
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }
  
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      
      // Choosing SHUFFLE reorders our playlist at once. Choosing SEQUENTIAL only changes the mode
      // field here.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    
    Playlist serviceList = audioService != null
        ? audioService.getPlaylist()
        : null;
    
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      
      // The service's list is shuffled separately only when there is no playlist here or its order
      // differs from ours. When the service already has our order, it is not reshuffled.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !serviceList.hasSameOrder(playlist))) {
        serviceList.shuffle();
      }
    }
    
    updateShuffleIndicator(shuffleMode);
    
    // Save the mode so it can be restored between runs.
    
    SharedPreferences prefs = getAudioPreferences();
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
        editor.commit();
      }
    }
    
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }
  
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode;
    
    SharedPreferences prefs = getAudioPreferences();
    
    if (prefs != null) {
      // With no stored name the OFF default applies, so repeatMode is null only when prefs is
      // null. valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
      // constant.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    }
    else {
      repeatMode = null;
    }
    
    // Resort to the playlist's setting if we don't have a preference chosen.
    
    if (repeatMode == null) {
      // Fallback order without preferences: the playlist's mode, then the service's mode, then
      // OFF.
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    
    return repeatMode;
  }
  
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode;
    
    SharedPreferences prefs = getAudioPreferences();
    
    if (prefs != null) {
      // Same scheme as getRepeatMode: the stored name or SEQUENTIAL wins, and an unknown stored
      // name makes valueOf throw.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    else {
      shuffleMode = null;
    }
    
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    
    return shuffleMode;
  }
  
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      
      // NO_POSITION (-1), when no row is fully visible, is saved as 0.
      if (visiblePosition == RecyclerView.NO_POSITION) {
        visiblePosition = 0;
      }
      
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        
        if (editor != null) {
          editor.putInt("listIndex", visiblePosition);
          
          if (playlist != null) {
            // The playback state is saved by enum name together with the current index; both go
            // into the same commit as listIndex.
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
    
    // When enabled, share is pinned to the action bar with its own icon; otherwise it is removed
    // from the menu.
    if (showShareMenuItem) {
      MenuItem item = menu.findItem(R.id.share);
      
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    
    // The refresh item is kept only for expandable playlists. If refreshing was requested before
    // the menu existed, progressPending makes the progress show now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      
      if (progressPending) {
        startRefreshing();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    // The result comes from the base class's createOptionsMenu, which receives the same inflater.
    return super.createOptionsMenu(inflater, menu);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    
    if (item != null) {
      SubMenu shuffleMenu = item.getSubMenu();
      
      if (shuffleMenu != null) {
        // Checks the submenu entry that matches the saved mode each time the menu opens; any
        // shuffle mode other than SEQUENTIAL checks the on entry.
        MenuItem checkedItem = shuffleMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int resId = R.id.repeat_mode_off;
        
        // Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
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
        
        MenuItem checkedItem = repeatMenu.findItem(resId);
        
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed;
    
    switch (item.getItemId()) {
      // This entry only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first, so the adapter can scroll back after the expanded
        // playlist arrives.
        savePlaylistPosition();
        
        expandPlaylist();
        
        getEventName();
        getString(R.string.Audio239651_activity_title);
        
        Analytics.logEvent("Audio", "Refresh", "Audio239651");
        Analytics.logAction("Audio", "Refresh", null);
        processed = true;
        break;
      case R.id.repeat_mode_all:
        // Without a playlist, the repeat choices report false and fall through to the base class.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        else {
          processed = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        else {
          processed = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        else {
          processed = false;
        }
        break;
      case R.id.share:
        String nowPlayingText = "";
        
        // Share text comes from the service's now-playing text, plus the stream uri for a remote
        // item, while the service has a track. Otherwise it comes from our playlist's current
        // item.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          
          // A title equal to no_track is left out, so the placeholder is never shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          
          AudioItem audioEpisode = audioService.getCurrentItem();
          
          if (audioEpisode != null && audioEpisode.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            
            nowPlayingText += audioEpisode.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
        }
        
        // The last fallback is a name from TrackNames for currentTrackIndex, wrapped in
        // listening_to.
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        
        processed = true;
        break;
      case R.id.shuffle_mode_off:
        // The shuffle choices apply the mode and still report false, so the base class also sees
        // the item.
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        processed = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        processed = false;
        break;
      case R.id.stop:
        // Stop goes through a service intent, and only when the service is known.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        
        processed = true;
        break;
      default:
        processed = false;
        break;
    }
    
    // Items not handled here go to the base class.
    return processed || super.onOptionsItemSelected(item);
  }
  
  private boolean isPlayingPlaylist() {
    // The gate for reacting to the service: true only when both the service and our playlist exist
    // and isSamePlaylist matches the service's list.
    return audioService != null
           && playlist != null
           && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
    // Items are added with the track index as their item id, which onContextItemSelected reads
    // back. Out-of-range indexes get no menu entries.
    if (playlist != null && playlist.isValidIndex(itemIndex)) {
      AudioItem track = playlist.getItem(itemIndex);
      
      if (track != null) {
        menu.setHeaderTitle(track.title);
        // The track-info entry is offered only for a non-null item, whose title becomes the
        // header.
        menu.add(GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      // The ringtone entry also requires a device with telephony, as hasTelephony reports it.
      if (canSetRingtone && hasTelephony()) {
        menu.add(PERMISSION_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
      }
      
      if (canSetNotificationSound) {
        menu.add(PERMISSION_GROUP_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      
      if (canSetAlarmSound) {
        menu.add(PERMISSION_GROUP_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      
      if (canShare) {
        menu.add(GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int track = item.getItemId();
    
    if (track != -1) {
      // The item id carries the playlist index, and -1 goes to the base class. The track-info
      // group is handled separately at the end.
      int groupId = item.getGroupId();
      
      if (groupId != GROUP_TRACK_INFO) {
        Intent intent = null;
        boolean changed = false;
        
        switch (groupId) {
          case PERMISSION_GROUP_RINGTONE:
            if (canSetRingtone) {
              // With write-settings access, the storage permission is checked next. Without it,
              // the user is sent to the settings screen first, and onActivityResult continues the
              // chain.
              if (canWriteSettings()) {
                requestStoragePermission(PERMISSION_GROUP_RINGTONE, track);
                break;
              }
              
              requestWriteSettings(PERMISSION_GROUP_RINGTONE, track);
            }
            break;
          case PERMISSION_GROUP_NOTIFICATION_SOUND:
            if (canSetNotificationSound) {
              if (canWriteSettings()) {
                requestStoragePermission(PERMISSION_GROUP_NOTIFICATION_SOUND, track);
                break;
              }
              
              requestWriteSettings(PERMISSION_GROUP_NOTIFICATION_SOUND, track);
            }
            break;
          case PERMISSION_GROUP_ALARM_SOUND:
            if (canSetAlarmSound) {
              if (canWriteSettings()) {
                requestStoragePermission(PERMISSION_GROUP_ALARM_SOUND, track);
                break;
              }
              
              requestWriteSettings(PERMISSION_GROUP_ALARM_SOUND, track);
            }
            break;
          case GROUP_SHARE:
            if (canShare) {
              // The share text for the chosen track is built by getNowPlayingText; a missing
              // playlist or item shows an error toast instead.
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(track);
                
                if (audioItem != null) {
                  String nowPlayingText = getNowPlayingText(audioItem);
                  
                  if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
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
          case GROUP_CACHE_SUBGROUP:
            // Download the track and play it once it is cached.
            
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(track);
              
              // Only remote tracks that are not live streams can be cached.
              if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                // The play intent names the track index, player type 0, playlist id, manager
                // prefix and title. It also carries a PendingIntent that reloads the saved
                // playlist file.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                
                Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                
                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", track);
                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                
                if (currentPlaylist != null) {
                  playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                
                playIntent.putExtra(
                  "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio239651_PlaylistManager.getActionPrefix());
                
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                }
                
                Intent loadIntent = Audio239651_PlaylistManager.createLoadIntent(this, "Audio239651_playlist.json");
                
                playIntent.putExtra(
                  "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                
                // Extras do not count when PendingIntents are matched, so each call takes a fresh
                // request code from IdGenerator. This keeps a later track's play request from
                // reusing an earlier one's extras.
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                
                if (autoplayIntent != null) {
                  // A bound cache service is called directly. Otherwise the same download, with
                  // the same autoplay PendingIntent, is started through an intent.
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                  }
                  else {
                    Intent downloadIntent = new Intent(
                      "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
                    
                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                  }
                  
                  getEventName();
                  getString(R.string.Audio239651_activity_title);
                  
                  Analytics.logEvent("Audio", "Play", "Audio239651");
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          case GROUP_DOWNLOAD_NOW:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(track);
              
              // Plain download without autoplay, under the same rule for remote, non-live tracks.
              if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.requestDownload(audioItem.uri);
                }
                else {
                  Intent downloadIntent = new Intent(
                    "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                  
                  downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
            break;
          case GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs a bound cache service; there is no intent fallback.
            if (playlist != null && audioCacheService != null) {
              AudioItem audioItem = playlist.getItem(track);
              
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
            break;
          case MENU_GROUP_PLAY:
            playTrack(track);
            
            getEventName();
            getString(R.string.Audio239651_activity_title);
            
            Analytics.logEvent("Audio", "Play", "Audio239651");
            break;
          case MENU_GROUP_PLAY_TOP:
            playTrack(track);
            
            getEventName();
            getString(R.string.Audio239651_activity_title);
            
            Analytics.logEvent("Audio", "Play", "Audio239651");
            break;
          case MENU_GROUP_PAUSE:
            // Pause and stop act only when the service plays our playlist and this track is its
            // current one.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
          case MENU_GROUP_STOP:
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
          case MENU_GROUP_RESTART:
            // Rewind the track to its start, in the player and in the cache.
            
            if (audioService != null && playlist != null) {
              // For the current track, playback and the cached progress are both rewound. For any
              // other track only the cached progress is reset, and only when the cache service is
              // bound.
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(track), 0);
                }
                
                changed = true;
              }
              else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(track), 0);
                changed = true;
              }
              
              // The list is redrawn only when something was reset.
              if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case GROUP_DELETE:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(track);
              
              if (audioItem != null) {
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (audioCacheService != null) {
                  audioCacheService.deleteFile(audioItem.uri);
                }
                else {
                  Intent deleteIntent = new Intent(
                    "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                  
                  deleteIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                  startService(deleteIntent);
                }
              }
            }
            break;
          default:
            // Groups not listed above go to the base class.
            return super.onContextItemSelected(item);
        }
      }
      else if (playlist != null) {
        // The track-info group: a missing playlist or item still counts as handled, but nothing is
        // shown.
        AudioItem audioItem = playlist.getItem(track);
        
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          
          // Keep the item so the info request survives rotation.
          
          gettingTrackInfo = audioItem;
          // showDialog(DIALOG_WAITING) leads to onPrepareDialog, which starts the lookup for
          // gettingTrackInfo, so the item must be set first.
          showDialog(DIALOG_WAITING);
        }
      }
      
      // Any id other than -1 reports handled, except the groups that reach the default case.
      return true;
    }
    
    return super.onContextItemSelected(item);
  }
  
  /**
   * @param requestPermissionGroup 1 for ringtone, 2 for notification, 3 for alarm
   * @param item the item index in the playlist
   */
  
  private void requestStoragePermission(int requestPermissionGroup, int item) {
    // Stores the pending request. If storage permission is missing, it asks for it with the group
    // as request code, behind an explanation dialog when the system suggests one, and
    // onRequestPermissionsResult finishes the work. If the permission is granted, the sound is set
    // right away.
    pendingPermissionGroup = requestPermissionGroup;
    pendingPermissionItem = item;
    
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionGroup = -1;
                  pendingPermissionItem = -1;
                  return;
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is the stored group, read when the button is pressed rather
                  // than when the dialog was built.
                  ActivityCompat.requestPermissions(Audio239651.this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                  }, pendingPermissionGroup);
                  return;
                default:
                  pendingPermissionGroup = -1;
                  pendingPermissionItem = -1;
                  return;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingPermissionGroup = -1;
              pendingPermissionItem = -1;
            }
          });
        return;
      }
      
      // The pending group and item stay set until onRequestPermissionsResult clears them.
      ActivityCompat.requestPermissions(this, new String[] {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      }, requestPermissionGroup);
      return;
    }
    
    // Groups map to sound types: 1 gives 1 (ringtone), 2 gives 2 (notification) and 3 gives 4
    // (alarm).
    switch (requestPermissionGroup) {
      case PERMISSION_GROUP_RINGTONE:
        setRingtone(pendingPermissionItem, 1);
        break;
      case PERMISSION_GROUP_NOTIFICATION_SOUND:
        setRingtone(pendingPermissionItem, 2);
        break;
      case PERMISSION_GROUP_ALARM_SOUND:
        setRingtone(pendingPermissionItem, 4);
        break;
      default:
        break;
    }
    
    // Cleared only after the sound is set, since setRingtone reads pendingPermissionItem.
    pendingPermissionGroup = -1;
    pendingPermissionItem = -1;
  }
  
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share okListener, which tells them apart by its which argument; dismissing by
    // back goes to cancelListener.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, okListener)
      .setNegativeButton(android.R.string.cancel, okListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    boolean grantedPermission;
    
    // The request codes are the permission groups used in requestStoragePermission; any other code
    // goes to the base class.
    switch (requestCode) {
      case PERMISSION_GROUP_RINGTONE:
        // An empty grantResults array, as after an interrupted request, counts as denied.
        grantedPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        
        if (grantedPermission) {
          setRingtone(pendingPermissionItem, 1);
        }
        break;
      case PERMISSION_GROUP_NOTIFICATION_SOUND:
        grantedPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        
        if (grantedPermission) {
          setRingtone(pendingPermissionItem, 2);
        }
        break;
      case PERMISSION_GROUP_ALARM_SOUND:
        grantedPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        
        if (grantedPermission) {
          setRingtone(pendingPermissionItem, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    // The pending request is cleared for every code, including those passed to the base class.
    pendingPermissionGroup = -1;
    pendingPermissionItem = -1;
  }
  
  /**
   * Asks the user to allow this app to modify system settings before setting a sound.
   */
  
  private void requestWriteSettings(int requestPermissionGroup, int item) {
    // The group and item are stored before the dialog, because the outcome only arrives later in
    // onActivityResult.
    pendingPermissionGroup = requestPermissionGroup;
    pendingPermissionItem = item;
    
    showPermissionDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionGroup = -1;
              pendingPermissionItem = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              // Opens the write-settings page for this package. onActivityResult receives the
              // outcome under REQUEST_PERMISSION_WRITE_SETTINGS, and the pending group and item
              // stay set until then.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              
              intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
              
              startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
              return;
            default:
              pendingPermissionGroup = -1;
              pendingPermissionItem = -1;
              return;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingPermissionGroup = -1;
          pendingPermissionItem = -1;
        }
      });
  }
  
  /**
   * Always true before API 23; from API 23 on, true only if WRITE_SETTINGS has been granted.
   */
  
  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23 on; earlier versions need no such grant.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }
  
  void showTrackInfo(final AudioItem track, final ShoutcastInfo metadata) {
    // Called by the stream metadata listener. The task and pending item are cleared at once, and
    // the dialog work is posted to the main-thread handler, whatever thread this runs on.
    trackInfoTask = null;
    gettingTrackInfo = null;
    
    if (handler != null) {
      // Posting also places the swap from the waiting dialog to the info dialog after any dialog
      // work already queued on the main thread.
      handler.post(new Runnable() {
        
        @Override
        public final void run() {
          removeDialog(DIALOG_WAITING);
          
          fillTrackInfo(track, metadata);
          
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          
          // The analytics label depends only on whether the uri differs from lastInvalidPageHtml.
          if (isNewTrackInfo(track.uri)) {
            Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
            return;
          }
          
          Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }
  
  private boolean isNewTrackInfo(String stream) {
    // False for a null uri or for one equal to the recorded bad page. Such a stream skips the
    // network fetch in onPrepareDialog.
    return stream != null && !stream.equals(lastInvalidPageHtml);
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The view is kept in trackInfoView so that onPrepareDialog can refill it each time the
        // managed dialog is shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops reporting
              // the dialog as shown.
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
      case DIALOG_WAITING:
        ProgressDialog progress = new ProgressDialog(this);
        
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Only a running lookup is cancelled and its managed dialog removed; with no task the
            // dialog is only cancelled.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              
              removeDialog(DIALOG_WAITING);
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
        // Runs on every showDialog and on dialog restore, and fills the view only when
        // showingTrackInfo is set.
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        
        if (textView != null) {
          // A null or empty title shows the track_has_no_title text.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          }
          else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        
        // Each optional row, made of heading, divider line and text, is visible only for non-empty
        // text. The same pattern follows for album, year, stream status and description.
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
        }
        else {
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
        
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        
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
        }
        else {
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
        
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        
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
        }
        else {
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
        
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        
        // Stream-status text is non-empty only after fillTrackInfo has received real stream data.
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
        }
        else {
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
        
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        
        // The description is the only row that also restores the scroll position, so the offset is
        // restored only when a description is shown.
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
            
            // Restore the scroll position once the view has been laid out.
            
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
              // The scroll runs after layout and uses trackInfoScrollY as it stands when the
              // runnable runs.
              scrollView.post(new Runnable() {
                
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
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
        
        break;
      case DIALOG_WAITING:
        // Preparing the waiting dialog is what starts the lookup. A restored waiting dialog
        // therefore restarts it for the item kept in gettingTrackInfo.
        final AudioItem track = gettingTrackInfo;
        
        if (track != null) {
          if (track.type.isLiveStream()) {
            // Live streams: fetch the server status page.
            
            if (isNewTrackInfo(track.uri)) {
              gettingTrackInfo = track;
              
              MetadataTask.LoadListener loader = new Audio239651_DownloadTrackInfoListener(this, track);
              
              MetadataTask task = new MetadataTask(loader);
              
              trackInfoTask = task;
              
              task.execute(track.uri);
              return;
            }
            
            // showTrackInfo clears the task and item and posts the dialog swap.
            showTrackInfo(track, ShoutcastInfo.empty());
            return;
          }
          
          // For other items, assets are read through an AssetFileDescriptor and everything else by
          // uri with FileInfoLoader. Both report to the same metadata listener.
          gettingTrackInfo = track;
          
          MetadataListener loader = new Audio239651_MetadataTrackInfoListener(this, track);
          
          // The task is stored before execute, so cancelling the waiting dialog can reach it.
          if (track.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(loader);
            
            trackInfoTask = task;
            
            try {
              String uri = track.uri;
              // The asset path is folder/uri when the playlist has a non-empty folder, and the uri
              // alone otherwise. For example, folder audio and uri a.mp3 give audio/a.mp3.
              String folder = playlist != null ? playlist.folder : null;
              String fullPath = folder != null && !"".equals(folder)
                  ? folder + "/" + uri
                  : uri;
              
              task.execute(getAssets().openFd(fullPath));
              return;
            }
            catch (IOException e) {
              // If the asset cannot be opened, the task and request are dropped. The dialog is
              // then replaced with the track's own title and description on the next handler turn.
              e.printStackTrace();
              
              trackInfoTask = null;
              gettingTrackInfo = null;
              
              if (handler != null) {
                handler.post(new Audio239651_TrackInfoErrorRunnable(this, track));
              }
              return;
            }
          }
          
          // Non-asset files are looked up by their uri string, and the task is stored before it
          // starts.
          FileInfoLoader task = new FileInfoLoader(loader);
          
          trackInfoTask = task;
          
          task.execute(track.uri);
          return;
        }
        
        // With no track to look up, the waiting dialog is removed on the next handler turn instead
        // of staying open, and a toast says the track info could not be had.
        if (handler != null) {
          handler.post(new Audio239651_UnableToGetInfoRunnable(this));
        }
        
        // Logged once the toast is queued, so the analytics event records the missing item.
        Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
        break;
      default:
        break;
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the system settings screen: retry the pending request if now allowed.
    
    if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // The chain resumes at the storage-permission step only when both pending values are still
        // set.
        if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
          requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
        }
      }
      else {
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
      }
    }
    
    // The base class still receives every result, including this request code.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    
    // A missing TelephonyManager counts as telephony-capable; only PHONE_TYPE_NONE counts as not.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * @param index the item index in the playlist
   * @param type 1 for ringtone, 2 for notification sound, 4 for alarm sound
   */
  
  private void setRingtone(int index, int type) {
    // Checks in order: external storage mounted, playlist present, index valid, not a live stream,
    // and telephony for ringtones. Each failed check shows a toast and stops.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem track;
        
        if (playlist.isValidIndex(index)) {
          track = playlist.getItem(index);
        }
        else {
          track = null;
        }
        
        if (track != null) {
          // The toast names the sound type through getRingtoneTypeName, so type must be 1, 2 or 4
          // here.
          if (track.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          
          // Only the ringtone type (1) needs telephony; notification and alarm sounds pass this
          // check.
          if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          
          // The service receives the item, the playlist folder and the type; results come back on
          // the RINGTONE_SET and ERROR actions that SetRingtoneReceiver listens for.
          Intent intent = new Intent(this, SetRingtoneService.class);
          
          intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", track);
          intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }
  
  private String getRingtoneTypeName(int type) {
    // Type 1 is ringtone, 2 notification sound and 4 alarm sound; any other value throws
    // IllegalArgumentException.
    if (type != 4) {
      switch (type) {
        case 1:
          return getString(R.string.ringtone);
        case 2:
          return getString(R.string.notification_sound);
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    
    return getString(R.string.alarm_sound);
  }
  
  private String getNowPlayingText(AudioItem track) {
    // Builds title (artist, album, year) from the non-empty parts and adds the uri for remote
    // items. With no title only the uri is used, and a null track gives an empty argument to
    // listening_to.
    String text = "";
    
    if (track != null) {
      String title = track.title;
      
      if (title != null && title.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        
        // Example: title T, artist A, no album, year 1999 gives T (A, 1999); with only an album X
        // it gives T (X).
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
          }
          else if (hasAlbum) {
            details = details + album;
            
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear) {
            details = details + year;
          }
          
          title = details + ")";
        }
        
        // title is non-empty on this path, so a remote item always gets a space before its uri.
        text = track.isRemote()
            ? (title.length() > 0 ? title + " " : title) + track.uri
            : title;
      }
      else {
        // Without a title, a non-empty uri alone is the text.
        String uri = track.uri;
        
        if (uri != null && uri.length() > 0) {
          text = track.uri;
        }
      }
    }
    
    // The result is always wrapped in listening_to, so it is non-empty even when text is empty.
    return getString(R.string.listening_to, text);
  }
  
  @Override
  public void onClick(View view) {
    if (view != null) {
      int itemId = view.getId();
      
      // Play hands our playlist to the service and plays its current index, or 0 when there is no
      // playlist; autoplay is left as it was.
      if (itemId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          
          // If the playlist has no current index, its getCurrentIndex result is sent as it is.
          playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", playlist != null
              ? playlist.getCurrentIndex()
              : 0);
          
          playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          
          getEventName();
          getString(R.string.Audio239651_activity_title);
          
          Analytics.logEvent("Audio", "Play", "Audio239651");
        }
      }
      else if (itemId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (itemId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (itemId == R.id.prev) {
        // Previous and next go to the service while it plays our playlist. Otherwise they only
        // move our playlist's current index and redraw the list.
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.previous();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (itemId == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (itemId == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a confirming toast.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (itemId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
        // each step.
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
  
  private void startRefreshing() {
    // The refresh action view serves as the progress display. Without a menu item yet,
    // progressPending defers it to onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }
  
  private void stopRefreshing() {
    // progressPending is cleared even when there is no menu item, so a later menu does not show
    // stale progress.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    
    progressPending = false;
  }
  
  private void updatePlaybackUi() {
    // Looked up again on each call, because onStop clears seekBar.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    
    if (seekBar != null) {
      // The controls are live only while the service plays our playlist; otherwise everything
      // resets to no_track and 0:00.
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          
          // The title is overwritten only when the view is not cached, no status is held, or the
          // status is no_track. An error or broadcast text set earlier is kept.
          if (trackTitleView == null
              || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          
          int position = audioService.getPosition();
          
          // A position or duration of -1 means unknown and is shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          
          int duration = audioService.getDuration();
          
          if (duration != -1) {
            setTotalTime(TimeFormat.format(duration));
          }
          else {
            setTotalTime("0:00");
          }
          
          // Update the seek bar once per second while playing.
          
          if (audioService.isPlaying()) {
            // Starts the one-second ticker; seekBarUpdater reposts itself while playing.
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        
        // A new listener is attached on each refresh. Only user drags seek, and only while the
        // service plays our playlist, but the time text follows any user drag while a service is
        // known.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          
          @Override
          public final void onProgressChanged(SeekBar s, int value, boolean changedByUser) {
            if (changedByUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(value);
              }
              
              setCurrentTime(formatTime(value));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar s) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar s) {}
        });
        
        // Button state follows the service's actual playing flag.
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      
      // There is no current track. Set default values.
      
      seekBar.setEnabled(false);
      // With no current track the blink stops and the list redraws, so row highlights clear.
      seekBar.setProgress(0);
      
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      
      // The placeholder branch redraws the list; the live branch above returns before reaching
      // this point.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Asks the playlist manager to load the saved playlist, accepting a file no older than the given
   * age.
   */
  
  private void loadPlaylist(long maximumAge) {
    Intent createIntentService = new Intent(
      "com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.action.LOAD",
      null,
      this,
      Audio239651_PlaylistManager.class);
    
    createIntentService.putExtra(
      "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
      "Audio239651_playlist.json");
    
    // The maximum age is sent in milliseconds under MAX_AGE_MILLISECS; onCreate passes
    // DAY_IN_MILLIS or 0.
    createIntentService.putExtra(
      "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maximumAge);
    
    startService(createIntentService);
  }
  
  /**
   * Asks the playlist manager to save the current playlist.
   */
  
  private void savePlaylist() {
    Intent service = new Intent(
      "com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.action.SAVE",
      null,
      this,
      Audio239651_PlaylistManager.class);
    
    service.putExtra(
      "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
      "Audio239651_playlist.json");
    
    // The playlist is handed over through the static setter before the intent, since the intent
    // carries only the file name.
    Audio239651_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(service);
  }
  
  private void updatePlayPauseButtons(boolean playing) {
    // Pause is shown only when playing is true and the service plays our playlist; otherwise play
    // is shown. Exactly one of the two is visible when both exist.
    boolean disablePlayButton = playing && isPlayingPlaylist();
    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    
    if (playButton != null) {
      playButton.setVisibility(disablePlayButton
          ? View.GONE
          : View.VISIBLE);
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    
    if (pauseButton != null) {
      pauseButton.setVisibility(disablePlayButton
          ? View.VISIBLE
          : View.GONE);
    }
  }
  
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
    
    if (imageView != null) {
      // SHUFFLE keeps the current icon and only switches to the primary tint. Every other mode
      // resets the icon and uses the secondary tint.
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    
    if (imageView != null) {
      // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the full repeat icon, both in
      // primaryColor. OFF and any other value use the repeat icon in the secondary tint. The last
      // setColorFilter call decides the tint.
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // The toast is created once with empty text and reused afterwards.
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      
      if (statusToast != null) {
        statusToast.setText(text);
        statusToast.show();
      }
    }
  }
  
  private void setTotalTime(String time) {
    // Views are looked up lazily, and a missing view silently drops the text.
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  private void setTrackTitle(String text) {
    // statusText is updated even when no title view exists, so the text is kept in the saved state
    // and compared by the receivers.
    statusText = text;
    
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  private void stopTimeBlink() {
    // Also forces the time visible, so a stopped blink never leaves it hidden.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void startTimeBlink() {
    // Starting has no view precondition; each tick checks for the time view.
    if (blinker != null) {
      blinker.start();
    }
  }
  
  private boolean cacheFileExists(String fileName) {
    // The name is resolved through the cache service's path. The result is false without a bound
    // service or for a null or empty name.
    return audioCacheService != null
           && fileName != null
           && fileName.length() > 0
           && new File(audioCacheService.getPath(fileName)).exists();
  }
  
  private void fillTrackInfo(AudioItem track, ShoutcastInfo metadata) {
    // ShoutcastInfo.empty() is compared by identity as the no-data marker. With real data, a song
    // title is appended to the item title after a blank line; for example, title Radio and song X
    // give Radio, an empty line, and X.
    if (metadata != null && metadata != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      
      // An empty song title leaves the item title alone.
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = track.title + lineSeparator + lineSeparator + metadata.getSongTitle();
      }
      else {
        trackInfoTitle = track.title;
      }
      
      // A non-zero status counts as online. Each listener, peak, max and bitrate figure goes
      // on its own line.
      trackInfoShoutcast = getString(metadata.status != 0
          ? R.string.metadata_status_online
          : R.string.metadata_status_offline)
          + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
          + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
          + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
          + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
    }
    else {
      trackInfoTitle = track.title;
      trackInfoShoutcast = "";
    }
    
    // Artist, album and year are always cleared here, and the description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = track.description;
  }
  
  private static String formatTime(int position) {
    // Thin wrapper, so every time text on the seek path is formatted by TimeFormat.
    return TimeFormat.format(position);
  }
  
  private void resetSeekBar() {
    // Re-looks up the seek bar if onStop cleared it; the time text resets even when no bar is
    // found.
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    
    setCurrentTime("0:00");
  }
  
  /**
   * Hands the new playlist to the service, keeping the service's current track selected when the
   * service is playing an equivalent playlist.
   */
  
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new playlist.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      
      if (serviceList != null) {
        // Playlist.checkState runs before any comparison.
        Playlist.checkState();
        
        // If the service already holds a playlist equal to ours, only the playback state is
        // copied.
        if (!serviceList.equals(playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          
          // The service's current index is trusted only if its item matches the service's current
          // item. Otherwise the track is looked up in the new list, first by item and then by uri.
          // For example, if the service plays X and X sits at index 5 in the new list, index 5 is
          // selected.
          int currentIndex = serviceList.getCurrentIndex();
          
          if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            
            if (currentTrack != null) {
              currentIndex = newPlaylist.indexOf(currentTrack);
              
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
              }
            }
            else {
              currentIndex = -1;
            }
          }
          
          // An index not found (-1) or out of range leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        
        // The new list takes the service's playback state whenever the service already had a list.
        newPlaylist.playbackState = audioService.getState();
      }
      
      // The new list is handed over even when the service had none, with start position 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }
  
  private void updateModeIndicators() {
    // Both indicators are redrawn from the stored modes, not from the service.
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  // Fixed feature switches for this build.
  
  private static boolean hasPlaybackControls() {
    return true;
  }
  
  private static boolean isLoggingEnabled() {
    return false;
  }
  
  private static boolean showsNowPlayingText() {
    return true;
  }
  
  private static boolean isCacheAvailable() {
    // Because this returns false, onServiceConnected always turns autoplay off, and the calls that
    // only evaluate it have no effect.
    return false;
  }
  
  @Override
  protected final String getActivityType() {
    // Activity type reported to the base class.
    return "Audio";
  }
  
  /**
   * Empty override, so the base class's leave-hint behaviour does not run.
   */
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * Recognises the RINGTONE_SET and ERROR actions but takes no action on either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {}
      else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {}
    }
  }
  
  /**
   * Handles the manager's results. A loaded or expanded playlist replaces ours with the stored
   * modes reapplied, a missing file starts an expansion, and an expansion error stops the
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playing = true;
      
      if ("com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Only hand the new playlist to the service if the service is playing ours.
        
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          // Reached only without a service or when the service holds a different playlist; a
          // service with no playlist yet keeps playing true.
          playing = false;
        }
        
        // Modes are read from preferences before the swap, so the user's stored choice overrides
        // whatever the loaded playlist carries.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Audio239651_PlaylistManager.getCurrentPlaylist();
        
        if (newPlaylist != null) {
          // A null playlist from the manager leaves everything unchanged.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          // Loaded playlists are written back right away; expanded ones are saved by the manager
          // because of SAVE_AFTER_EXPANDING.
          savePlaylist();
          
          // audioService is non-null here, because playing stays true only when the service
          // exists.
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          
          hasPlaybackControls();
          updatePlaybackUi();
          isLoggingEnabled();
          
          // A paused service on this playlist resumes the blinking time, as in onServiceConnected.
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
          
          isCacheAvailable();
        }
      }
      else if ("com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No loadable playlist file, so start the expansion.
        
        expandPlaylist();
      }
      else if ("com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          playing = false;
        }
        
        // Same swap as for a loaded playlist, without saving it back and without refreshing the
        // playback UI.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Audio239651_PlaylistManager.getCurrentPlaylist();
        
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          
          isCacheAvailable();
        }
        
        // Call this regardless of if we get a playlist, to be sure we clean up.
        
        stopRefreshing();
      }
      else if ("com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
      else if ("com.dalvitix.dev16.greekaudiobible.Audio239651.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status is the name of a PlaylistStatus constant; valueOf throws for an unknown name.
        String statusText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
        
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          
          // Only an expansion error ends the refresh progress; save and load errors are ignored.
          switch (status) {
            case ERROR_SAVING:
              return;
            case ERROR_LOADING:
              return;
            case ERROR_EXPANDING:
              stopRefreshing();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  /**
   * Its only call is isCacheAvailable, which returns false, so a broadcast here changes nothing.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheAvailable();
    }
  }
  
  /**
   * Reflects playback broadcasts in the controls. STATE_CHANGED also redraws the list, while the
   * other actions touch only the seek bar or the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      // Only react to broadcasts while the service is playing our playlist.
      
      if (!isPlayingPlaylist()) {
        return;
      }
      
      if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        // STATE names an AudioService.PlaybackState constant; valueOf throws if it is missing or
        // unknown. The player-type extra is read but not used.
        String stateName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
        
        intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
        
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the pause button and resets the time to 0:00. It stops the blink and
          // takes the title from the service.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            
            updatePlayPauseButtons(true);
            stopTimeBlink();
            
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            
            setCurrentTime("0:00");
            break;
          case Stopped:
            // Stopped resets the bar and buttons and stops the blink.
            resetSeekBar();
            
            updatePlayPauseButtons(false);
            stopTimeBlink();
            
            // A stopped track blanks the title unless it already reads no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            hasPlaybackControls();
            // Playing runs a full refresh, which restarts the seek-bar ticker.
            updatePlaybackUi();
            
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Paused shows the play button and starts the blinking time.
            startTimeBlink();
            break;
          default:
            break;
        }
        
        // Every state change redraws the list so that the row states match.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped until updatePlaybackUi has looked up the seek bar.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
          
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
          return;
        }
        
        isLoggingEnabled();
      }
      else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        showsNowPlayingText();
        
        String text = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
        
        // Non-empty text is blanked when the service is stopped and a real title is shown. Null or
        // empty text becomes no_track.
        if (text != null && text.length() != 0) {
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else {
          text = getString(R.string.no_track);
        }
        
        setTrackTitle(text);
      }
      else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {}
      else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
        
        // Error messages replace the title and stay until another text is set.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Brings the cache state of each playlist track in line with the files on storage and with the
   * current playback.
   */
  
  final class CacheSyncTask extends AsyncTask {
    
    /**
     * Must be set before execute; the background step reads this activity's fields directly.
     */
    Audio239651 activity;
    
    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so the unboxing here holds.
      Boolean changed = (Boolean)result;
      
      // The list is redrawn only when some cache status changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
      // Runs off the main thread and does nothing without a playlist and a bound cache service.
      Playlist currentPlaylist = activity.playlist;
      boolean result = false;
      
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // A downloaded mark is kept only when autoDelete is true and the cached file exists;
        // autoDownload controls the requests for queued items.
        boolean autoDelete = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        
        if (activity.audioService != null) {
          boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // The track being played, or an empty item when the service plays another list, decides
          // the PLAYING, STREAMING and PAUSED marks.
          AudioItem playingTrack = playingPlaylist
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          int trackCount = activity.playlist.size();
          
          result = false;
          
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            
            if (track != null) {
              String streamURL = track.uri;
              // Each track is checked against the playing one with isSameAs, so no index lookup is
              // needed.
              boolean trackPlaying = track.isSameAs(playingTrack);
              
              // Items the cache service does not report ready are skipped for mark reconciliation,
              // but can still get a playback status below.
              if (activity.audioCacheService.isReady(streamURL)) {
                CacheItem streamCacheItem = activity.audioCacheService.getItem(streamURL);
                
                // A marked item loses the mark if its file is gone or autoDelete is false. An item
                // in state DOWNLOADED without the mark gets it back if the file exists, and
                // returns to NONE otherwise.
                if (streamCacheItem.downloaded) {
                  if (!(autoDelete && activity.cacheFileExists(streamCacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(streamURL, false);
                    result = true;
                  }
                }
                else if (streamCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (autoDelete && activity.cacheFileExists(streamCacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(streamURL, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(streamURL, CacheItem.CacheState.NONE);
                  }
                  
                  result = true;
                }
                
                // The state is read from the same CacheItem fetched earlier, so changes made above
                // are not seen unless that object itself was updated.
                CacheItem.CacheState status = streamCacheItem.state;
                
                // Queued tracks are requested only with auto-download on and only for remote,
                // non-live tracks.
                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                  if (track.isRemote() && !track.type.isLiveStream()) {
                    activity.audioCacheService.requestDownload(track.uri);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                    && (!playingPlaylist || !trackPlaying)) {
                  // PLAYING or STREAMING marks on a track that is not being played become STOPPED.
                  activity.audioCacheService.setStatus(streamURL, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              
              // The playing track's status follows the service: STREAMING or PLAYING while playing
              // and PAUSED while paused. In any other state it is left unchanged.
              if (playingPlaylist && trackPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(streamURL, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setStatus(streamURL, CacheItem.CacheState.PLAYING);
                  }
                }
                else {
                  // In a state that is neither playing nor paused, continue skips setting result
                  // for this track.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  
                  activity.audioCacheService.setStatus(streamURL, CacheItem.CacheState.PAUSED);
                }
                
                result = true;
              }
            }
          }
        }
        else {
          // Without the playback service, only the downloaded marks are reconciled, with the same
          // rules as above.
          int trackCount = activity.playlist.size();
          
          result = false;
          
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            
            if (track != null) {
              String streamURL = track.uri;
              
              if (activity.audioCacheService.isReady(streamURL)) {
                CacheItem streamCacheItem = activity.audioCacheService.getItem(streamURL);
                
                // A marked item whose file exists and with autoDelete on is left alone and does
                // not count as a change.
                if (streamCacheItem.downloaded) {
                  if (autoDelete && activity.cacheFileExists(streamCacheItem.fileName)) {
                    continue;
                  }
                  
                  activity.audioCacheService.setDownloaded(streamURL, false);
                }
                else {
                  // Unmarked items not in DOWNLOADED are skipped without counting as a change.
                  if (streamCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  
                  if (autoDelete && activity.cacheFileExists(streamCacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(streamURL, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(streamURL, CacheItem.CacheState.NONE);
                  }
                }
                
                // Reaching this point means a mark or a state was changed, so the list must be
                // redrawn.
                result = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      
      return new Boolean(result);
    }
    
    @Override
    protected final void onCancelled() {}
  }
}
