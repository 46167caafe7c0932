/*
 * Shows one audio playlist and controls its playback through a bound AudioService, with a bound
 * AudioCacheService for per-track cache state. onCreate either asks a playlist manager service to
 * load or expand the playlist, which comes back later as a local broadcast, or builds the playlist
 * directly from resource arrays. onStart binds both services and registers three local receivers,
 * and onStop unbinds and unregisters them. The service connection and AudioServiceReceiver keep
 * the seek bar, time labels, title and play/pause buttons in step with the service. Shuffle and
 * repeat modes live in shared preferences and are pushed to both the activity's and the service's
 * playlist. Context menu actions cover track info dialogs, sharing, cache downloads, and setting a
 * track as a device sound after permission checks.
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
import android.graphics.drawable.Drawable;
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

public class Audio239633 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  /**
   * Static default for the enabled state. It is not read by any member in this class.
   */
  private static boolean enabledByDefault = true;

  // Indicators
  int currentIndex = -1;

  // For tracking the right mediaType when requesting permission
  private int pendingPermissionType = -1;
  /**
   * Together with pendingPermissionType, this remembers which track and which sound kind (1
   * ringtone, 2 notification, 3 alarm) a permission request is for. The request result arrives
   * later in a separate callback. Both are -1 when nothing is pending, and every outcome path sets
   * them back to -1.
   */
  private int pendingTrackIndex = -1;

  // Player Preference
  private PlayerType playerType = PlayerType.STREAM;

  // for showing status messages
  private Toast toast = null;

  // For overridden colors
  private int primaryColor = 0xdfffffff; // 87% alpha
  /**
   * Tint for the inactive shuffle and repeat indicators. applyToolbarTheme derives it from
   * primaryColor, and it stays equal to primaryColor when the theme has no toolbar_theme
   * attribute.
   */
  private int secondaryColor = 0xdfffffff; // 87% alpha
  /**
   * Set only by applyColors when it receives a content color other than -1, and used there as the
   * controls bar background.
   */
  private int controlsBackgroundColor;

  // Service binding
  private AudioService audioService;
  /**
   * True only between onServiceConnected and either onServiceDisconnected or onStop. audioService
   * itself is kept until onDestroy, so a non-null audioService does not imply a live binding.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, before the connection callback runs. It stops onStart
   * from binding a second time, and it lets onStop unbind a binding that has not connected yet.
   */
  private boolean bindRequested = false;

  /**
   * Null until cacheServiceConnection connects. Several context actions fall back to startService
   * intents aimed at AudioCacheService while this is null.
   */
  private AudioCacheService audioCacheService;
  /**
   * Set when the cache connection arrives and cleared on disconnect. onStop clears the binding
   * through serviceBound/bindRequested, not through this flag.
   */
  private boolean cacheBound;

  // For setting ringtones
  private boolean ringtoneSupported = false;
  /**
   * The three device-sound flags each gate one context menu entry in onCreateItemContextMenu and
   * the matching group in onContextItemSelected. All three start as false.
   */
  private boolean notificationSoundSupported = false;
  private boolean alarmSoundSupported = false;

  // Activity options
  private boolean shareMenuEnabled = true;
  /**
   * Controls the toolbar share action. shareMenuEnabled controls the per-track share entry in the
   * context menu.
   */
  private boolean shareOptionEnabled = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The trackInfo fields hold the text shown by the track info dialog (id 2). They are written in
   * onSaveInstanceState and read back in onCreate, so onPrepareDialog can refill the dialog after
   * the activity is recreated.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog's scroll view. It is reset to 0 for each new track
   * and reapplied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * True while the info dialog should be shown. The dialog's OK and cancel handlers clear it, and
   * onPrepareDialog leaves the views untouched when it is false.
   */
  boolean showingTrackInfo;
  /**
   * Inflated in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
   * scroll position from it.
   */
  private View trackInfoView;
  /**
   * Track whose info is being fetched for the progress dialog (id 3). It is saved as a parcelable
   * so a fetch in progress can restart after recreation, and showTrackInfo or a cancel clears it.
   */
  AudioItem pendingItem;
  /**
   * Background task fetching track info. It is cancelled when the progress dialog is cancelled or
   * the activity is destroyed.
   */
  TrackInfoTask metadataTask;
  /**
   * A uri compared by isNewTrackInfo. When a live stream's uri equals it, onPrepareDialog skips
   * the metadata fetch and shows the info dialog with empty metadata. It is saved under the key
   * "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Flipped on every tick of titleBlinker to alternate the current-time label's visibility.
   */
  private boolean titleBlinkVisible = false;

  /**
   * Created with the activity, so it posts to the main thread's looper. showTrackInfo and
   * onPrepareDialog use it to run dialog and view work there.
   */
  private final Handler handler = new Handler();

  // Current playlist
  private Playlist playlist;

  // Listen for audio service state changes from AudioService
  private AudioServiceReceiver audioServiceReceiver;

  // Listen for playlist manager messages
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Cache reconciliation task. onStop cancels it with interruption and drops the reference.
   */
  private CacheStateTask cacheTask;
  /**
   * Cleared when the cache service disconnects.
   */
  private TrackInfoTask audioListener;

  private LocalBroadcastManager localBroadcastManager;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists. Callers compare it
   * with the no_track string to decide whether to replace the title, and it is saved and restored
   * across recreation.
   */
  private String statusText;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;

  /**
   * Display rotation captured in onCreate. It stays -1 when no default display is returned.
   */
  private int displayRotation = -1;

  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever
   * of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service plays
   * it, then resets it to -1 so it plays once.
   */
  private int autoPlayTrack = -1;

  // Controlling tracks in the playlist
  private ServiceConnection playlistServiceConnection = new ServiceConnection() {

    // Takes the service from the binder's reference, which can be null if it has already been
    // cleared. It refreshes the controls, then reconciles playlists: a matching non-empty service
    // playlist replaces the activity's own instance, so both share one current index and state. An
    // empty or missing service playlist is replaced by the activity's playlist.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlayerUi();

      // Reconnecting to paused playback of this playlist resumes the blinking time label, the same
      // as a Paused broadcast would.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        // A service playlist of size 0 is treated like no playlist, so the activity's playlist is
        // handed over instead.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Adopting the service's instance means later index changes made by the service are
            // visible here without copying.
            playlist = servicePlaylist;
            // Zero start position and autoplay off keep the service from starting playback on its
            // own after the playlist is handed over.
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

        // A pending autoplay track takes precedence over refreshPlaylistOnConnect. Both flags are
        // cleared so the track starts only once even if the service reconnects.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPlaylistOnConnect = false;
        } else if (refreshPlaylistOnConnect) {
          playTrack(0);
          refreshPlaylistOnConnect = false;
        }
      }

      // Indicators are refreshed after the connection because the shuffle and repeat getters can
      // fall back to the service's modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  // Caching
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Same pattern as the playback connection: the cache service comes from the binder's
      // reference and may be null.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      if (audioCacheService != null) {
        // selectFile is called before loadAndMerge, with the shared cache file name first and this
        // activity's own file name second.
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.loadAndMerge("Audio239633_cache.dat");
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      audioListener = null;
    }
  };

  /**
   * Mirrors the audio service's local broadcasts into the controls. Every broadcast is ignored
   * unless the service's playlist is the same as this activity's, so playback started from another
   * screen leaves this screen's controls alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final boolean playingThisPlaylist = isPlayingThisPlaylist();
      if (!playingThisPlaylist) {
        return;
      }

      // The STATE extra must hold the name of a PlaybackState constant. Enum valueOf throws for
      // null or for text that matches no constant.
      if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        final String stateStr = intent
            .getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
        final AudioService.PlaybackState state = AudioService.PlaybackState
            .valueOf(stateStr);
        switch (state) {
          // Preparing shows the pause button right away, stops any blinking, and resets progress
          // to 0:00 before the track's duration is known.
          case Preparing:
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
          case Stopped:
            // seekBar is nulled in onStop, so it is looked up again here before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // Clear the title unless the no-track text is already shown
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          // Paused shows the play button and starts blinking the current time. Preparing, Stopped
          // and Playing all stop the blink.
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
        }
        // Every state change redraws the list so each row can reflect the new playback state.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        // The SEEK_POSITION extra is used both as seek bar progress and as the formatted time, in
        // the same units as the duration that updatePlayerUi sets as the seek bar maximum.
        if (seekBar != null) {
          final int currentPosition = intent.getIntExtra(
              "com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormat.format(currentPosition));
        }
      } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {

        String text = intent
            .getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
        // An empty or missing now-playing text shows the no_track string instead of a blank title.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null
                && !statusText
                .equals(getString(R.string.no_track))) {
              // If the player has been prepared, but not yet
              // started, this might happen. Keep current title.
              text = "";
            }
          }
        }
        setTrackTitle(text);
      } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
        // Errors are shown in the title slot. A broadcast with no message leaves the title
        // unchanged.
        String errorMessage = intent
            .getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // For setting ringtones
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * WRITE_SETTINGS became a special permission on API 23, so only from that level is
   * Settings.System.canWrite checked. Earlier versions always report true.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Class names come from a string array resource rather than from code.
   */
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio239633_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final boolean isActivityEnabled() {
    // Delegates to the shared static helper with the key "none".
    return activityHelper.isEnabled(this, "none");
  }

  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  // Blink the current time while the player is paused
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    // Each tick of the blink timer shows or hides the current-time label according to
    // titleBlinkVisible, then flips it. Ticks do nothing while the label has not been looked up
    // yet.
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Toggle visibility switch (i.e., invisible if visible, and vice versa)
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  // Playback progress
  private Runnable progressUpdater = new Runnable() {
    // Polls the service for its position and reposts itself every 1000 ms only while the service
    // reports playing, so the loop ends by itself on pause or stop. A position of -1 shows 0:00.
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        final int currentPosition = audioService.getPosition();
        int delay = 1000;
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormat.format(currentPosition));
        } else {
          seekBar.setProgress(currentPosition);
          setCurrentTime("0:00");
        }
        // If still playing, check playback position every sec
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, delay);
        }
      }
    }
  };

  /**
   * Play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
   * visibility. Null fields are looked up again on demand.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * trackTitleView and seekBar are nulled in onStop. setTrackTitle and updatePlayerUi look them up
   * again.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;
  // Refresh playlist progress
  private MenuItem refreshMenuItem;
  // Flag for handling refresh action item
  private boolean startProgressWhenReady;

  // Whether to show the refresh action
  private boolean needRefreshAction;
  /**
   * True when the track resources describe a playlist that the manager service must load or
   * expand. It enables saving in onStop, reloading in onRestart and the refresh action.
   */
  private boolean playlistExpandable;
  // Play the first track once the service is connected if true
  private boolean refreshPlaylistOnConnect;

  /**
   * Inflates the controls, wires the buttons and list, restores saved state, then gets a playlist
   * in one of three ways. It sends a LOAD request for an expandable playlist, builds the playlist
   * directly otherwise, or waits for the manager when it is already busy. The playlist itself may
   * arrive later through PlaylistManagerReceiver.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // For broadcasts
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setActivityTitle(R.string.Audio239633_activity_title);

    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // With NO_ID as the inflated id, the inflated controls layout keeps its own root id.
      // applyColors later finds it by R.id.music_controls.
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      final View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // For audio control buttons
    if (playButton == null) {
      // Only play and pause are stored in fields. The other buttons need just a click listener.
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
    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // For the playlist
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells the RecyclerView that adapter changes do not change its own size, so it can
    // skip relayout on notifyDataSetChanged.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get info stored during config changes
    boolean showingTrackInfo;
    // The local showingTrackInfo is the saved dialog flag, widened to true when a track info fetch
    // was in progress. The field keeps only the saved flag. Both feed the loadPlaylist age choice
    // below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      // The key "LastBad7Html" must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        showingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restoring the saved title text here keeps the title from flashing the no_track text before
      // the service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // A refresh progress request made before the options menu existed survives recreation
      // through this flag.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingTrackInfo = false;
    }

    final Intent intent = getIntent();
    // The launching intent is read only on a fresh start. On recreation autoPlayTrack stays -1, so
    // a rotation does not restart the track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    refreshPlaylistOnConnect = false;

    // When the manager service is idle, an expandable playlist is loaded from its saved file. The
    // max age is 86400000 ms (24 hours) normally, or 0 when the info dialog was showing or being
    // fetched. For example, a fresh launch gives false and false, so 86400000 is sent.
    if (!Audio239633_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio239633_track_types, R.array.Audio239633_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built synchronously from the resource arrays. It takes the
        // stored shuffle and repeat modes and uses the class name as its id, then is attached to
        // the list.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239633/playlist_351623_214224_239633";
        final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio239633_track_files,
            R.array.Audio239633_track_titles, R.array.Audio239633_track_descriptions,
            R.array.Audio239633_track_types);
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.id = getClass().getName();
        playlist = tracks.build();
        refreshPlaylistAdapter();
      }
    } else {
      // Missed the broadcast?
      if (savedInstanceState == null) {
        // Only on a fresh start are the flags recomputed here. On recreation they were already
        // restored from the bundle above.
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio239633_track_types, R.array.Audio239633_track_files);
      }
      // If an expansion is still running, the refresh spinner is shown now. PLAYLIST_EXPANDED or
      // an expansion error hides it.
      if (Audio239633_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Set audio volume control mode
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);

    // getDefaultDisplay may return null, in which case displayRotation stays -1.
    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyToolbarTheme take the control colors from the toolbar theme.
    applyToolbarTheme(-1);
  }

  /**
   * Picks the control tint: -1 reads the text color of the themed toolbar context, and any other
   * value is used as given. The secondary tint is derived from the primary tint through the theme.
   * Since -1 is also opaque white (0xffffffff), an explicit white cannot be requested through this
   * parameter.
   */
  private void applyToolbarTheme(int toolbarFontColor) {
    if (toolbarFontColor == -1) {
      final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        // Without a toolbar_theme attribute, primaryColor keeps its current value, which starts as
        // the 87% alpha white.
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      primaryColor = toolbarFontColor;
    }

    secondaryColor = primaryColor;
    // The secondary tint is recomputed on every call, so it always follows the primary tint chosen
    // above.
    final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
    }
    // Play, pause, previous, next, title and both time labels get the primary tint. Shuffle and
    // repeat get the secondary tint as their inactive look, and the update methods replace it per
    // mode.
    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    icon = (ImageView) findViewById(R.id.prev);
    if (icon != null) {
      icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.next);
    if (icon != null) {
      icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (icon != null) {
      icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  /**
   * -1 for either argument means leave that color alone or use the theme. The content color is
   * applied as the controls bar background.
   */
  @Override
  protected final void applyColors(int contentFontColor, int toolbarFontColor) {
    if (contentFontColor != -1) {
      controlsBackgroundColor = contentFontColor;
      final LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);
      if (parent != null) {
        parent.setBackgroundColor(controlsBackgroundColor);
      }
    }

    applyToolbarTheme(toolbarFontColor);
  }

  /**
   * Returns "audio_event".
   */
  static private String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binds both services once per start and registers the three local receivers. It then refreshes
   * the controls from whatever service reference is held. Each receiver is registered only while
   * its field is null, and onStop nulls the fields after unregistering them.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Both flags are checked so that a bind still waiting for onServiceConnected is not repeated.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // Bind to AudioService to control playback
      Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this,
          AudioService.class);
      // The start intent carries player type 0. The activity's playerType field is not used here.
      intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
      bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound and unbound together with the playback service, so both
      // connections share the serviceBound and bindRequested flags.
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Listen for AudioService state changes
      IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
      // These five actions are exactly the ones AudioServiceReceiver compares against.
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

    // For setting ringtones
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Monitor playlist manager status
    if (playlistManagerReceiver == null) {
      // Playlist manager actions are prefixed with this activity's name, so each playlist screen
      // receives only its own results.
      final IntentFilter filter = new IntentFilter(
          "com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updatePlayerUi();
  }

  /**
   * After returning from the background, an expandable playlist is reconciled with the manager's
   * status. EXPANDED requests another expansion, and SAVED reloads the saved file with a 24-hour
   * (86400000 ms) max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();
      final PlaylistStatus status = Audio239633_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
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
  protected void onUserLeaveHint() {
  }

  /**
   * Stores the list scroll position, playback state and current index before the activity may be
   * stopped, and clears retainingConfig.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaylistPosition();

    retainingConfig = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);
  }

  /**
   * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache task, unbinds both services, unregisters every receiver and drops
   * cached views. Dropping the views makes later updates look them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio239633_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A completed binding is undone, and so is a bind still pending when stopping.
    if (serviceBound || bindRequested) {
      // Both connections are unbound because onStart binds both together. The flags are reset so
      // the next onStart binds again.
      unbindService(playlistServiceConnection);
      unbindService(cacheServiceConnection);
      serviceBound = false;
      bindRequested = false;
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

    // These views are looked up again by setTrackTitle and updatePlayerUi.
    trackTitleView = null;
    seekBar = null;

    // Collapses the refresh action and clears startProgressWhenReady.
    hideRefreshProgress();
  }

  /**
   * Cancels any track info fetch and drops the pending item and service reference before the base
   * class tears down. stopTitleBlink also leaves the time label visible.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingItem = null;
    audioService = null;
    stopTitleBlink();
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept across a configuration change. The next onPause clears
    // it.
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the state that onCreate reads back, using the same keys. The info dialog's scroll
   * offset is written only when the dialog is showing and its view exists. Otherwise onCreate
   * reads the default 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Registers a playlist with path, modes and class-name id as the manager's current playlist,
   * then starts the manager's EXPAND action. The action carries the resource array ids, the JSON
   * file name and a save-after-expanding flag. The expanded playlist comes back as
   * PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent(
        "com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio239633_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio239633/playlist_351623_214224_239633";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    final Playlist pl = expander.build();
    // The playlist is placed in the manager's static slot before startService, so it is already
    // set when the EXPAND intent is handled.
    Audio239633_PlaylistManager.setCurrentPlaylist(pl);

    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio239633_track_files);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio239633_track_titles);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio239633_track_descriptions);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio239633_track_types);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
        "Audio239633_playlist.json");
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner appears at once, or is deferred until the options menu exists.
    showRefreshProgress();
  }

  /**
   * Creates the list adapter on first use and afterwards only swaps its playlist. It then scrolls
   * to the position saved under "listIndex" by savePlaylistPosition. With both a playlist and a
   * service, it may start the autoplay track or the first track.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239633));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    final SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
    if (sp != null) {
      final int position = sp.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

        // Playback starts only when the service is stopped, or paused on a different playlist. For
        // example, if the service is playing anything, nothing starts, but autoPlayTrack is still
        // cleared below.
        if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        refreshPlaylistOnConnect = false;
      } else if (refreshPlaylistOnConnect) {
        boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
          playTrack(0);
        }
        refreshPlaylistOnConnect = false;
      }
    }
  }

  /**
   * Negative positions are ignored. Any other tap plays that track and logs a play event.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);

    getEventName();
    getString(R.string.Audio239633_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio239633");
  }

  /**
   * Marks the track as current in the local playlist, hands the whole playlist to the service and
   * sends a play intent with the track index. Nothing is sent when there is no adapter, the
   * adapter has no item at that position, or no service reference is held.
   */
  private void playTrack(int position) {

    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    final AudioItem item;
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(position);
    } else {
      item = null;
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // The play action and target class come from the service instance, so this intent reaches
        // the same service class that is bound.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
        startService(intent);

        // With trackTitleView null, updatePlayerUi takes the title from the service
        // unconditionally instead of keeping the current status text.
        trackTitleView = null;
        if (!serviceBound) {
          bindRequested = true;
          // When the binding is gone, the same play intent is used to bind again.
          // onServiceConnected then refreshes the controls.
          bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
          // service connection will set progress
        } else {
          updatePlayerUi();
        }
      }
    }
  }

  /**
   * Named preferences file that holds the shuffle and repeat modes. The list scroll position is
   * stored separately in this activity's getPreferences file.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the service, the local playlist and the indicator, then stores its
   * name under "REPEAT_MODE" with a synchronous commit. A null or empty toastText shows no
   * message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);
    final SharedPreferences defaultPrefs = getAudioPreferences();
    if (defaultPrefs != null) {
      final SharedPreferences.Editor editor = defaultPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and the service's playlist, then stores its name
   * under "PLAYLIST_MODE". Switching to SHUFFLE reshuffles the local playlist first.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // The service playlist is shuffled only when hasSameOrder reports that its order differs
          // from the local one. This covers the case where onServiceConnected made both fields
          // refer to one instance, which was already shuffled above.
          if (!servicePlaylist.hasSameOrder(playlist)) {
            servicePlaylist.shuffle();
          }
        } else {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    final SharedPreferences defaultPrefs = getAudioPreferences();
    if (defaultPrefs != null) {
      final SharedPreferences.Editor editor = defaultPrefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF. Enum valueOf throws if the stored text names
   * no RepeatMode constant. The playlist, service and OFF fallbacks apply only when no preferences
   * object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    final SharedPreferences defaultPrefs = getAudioPreferences();
    if (defaultPrefs != null) {
      final String modeStr = defaultPrefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeStr);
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
   * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    final SharedPreferences defaultPrefs = getAudioPreferences();
    if (defaultPrefs != null) {
      final String modeStr = defaultPrefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeStr);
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

  private void savePlaylistPosition() {
    // Save scroll position
    if (layoutManager != null) {
      // The first fully visible row is saved. NO_POSITION, for example on an empty list, is stored
      // as 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      // Save list position
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            // Playback state is stored by enum name, next to the current track index.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Pins the share action, or removes it when disabled. The refresh item is kept only when
   * needRefreshAction is set, and a spinner requested before the menu existed is shown here. The
   * final return comes from the base class's createOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    MenuItem item;
    if (shareOptionEnabled) {
      item = menu.findItem(R.id.share);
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

    // Refresh action
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is about to open, so they follow changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem settingsItem = menu.findItem(R.id.shuffle_mode);
    if (settingsItem != null) {
      final SubMenu settingsSubMenu = settingsItem.getSubMenu();
      if (settingsSubMenu != null) {
        final Playlist.ShuffleMode mode = getShuffleMode();
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        final int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        final MenuItem settingItem = settingsSubMenu.findItem(id);
        if (settingItem != null) {
          settingItem.setChecked(true);
        }
      }
    }

    settingsItem = menu.findItem(R.id.repeat_mode);
    if (settingsItem != null) {
      final SubMenu settingsSubMenu = settingsItem.getSubMenu();
      if (settingsSubMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case OFF:
            id = R.id.repeat_mode_off;
            break;
        }
        MenuItem settingItem = settingsSubMenu.findItem(id);
        if (settingItem != null) {
          settingItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returns true for handled items. Items with consumed set to false are passed to the base class,
   * including both shuffle items after they have been applied.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = true;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        // The scroll position is saved before expansion, because refreshPlaylistAdapter scrolls
        // back to it when the new playlist arrives.
        savePlaylistPosition();
        expandPlaylist();

        getEventName();
        getString(R.string.Audio239633_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio239633");
        Analytics.logAction("Audio", "Refresh", null);
        break;
      case R.id.share: {
        // When the service has a track, the message is listening_to with its now-playing text,
        // followed by the uri of a remote track. Otherwise the message comes from the local
        // playlist's current item. For example, a remote track titled "Psalm 1" gives the
        // listening_to text for "Psalm 1", a space, and then its uri.
        String messageBody = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0
              && !trackName.equals(getString(R.string.no_track))) {
            messageBody = getString(R.string.listening_to, trackName);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (messageBody.length() > 0) {
              messageBody += " ";
            }
            messageBody += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          messageBody = buildShareText(playlist.getCurrentItem());
        }

        // An empty message falls back to the name that TrackNames gives for currentIndex.
        if (messageBody.length() == 0) {
          final String trackName = TrackNames.getName(this, currentIndex);
          messageBody = getString(R.string.listening_to, trackName);
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, messageBody);
        startActivity(intent);
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Each repeat choice needs a playlist. Without one the item is passed to the base class.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          consumed = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          consumed = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          consumed = false;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        consumed = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        consumed = false;
        break;
      default:
        consumed = false;
    }

    if (!consumed) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * True only when a service and a playlist exist and isSamePlaylist matches them. Most receiver
   * and button paths depend on this test.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /* Context menu handling */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    // The group id encodes the action (6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share)
    // and the item id carries the track index. onContextItemSelected reads both back. Invalid
    // indexes produce no entries.
    if (playlist != null && playlist.isValidIndex(index)) {
      final AudioItem track = playlist.getItem(index);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires isPhone.
      if (ringtoneSupported && isPhone()) {
        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundSupported) {
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundSupported) {
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches on the menu item's group id, with its item id as the track index. An item id of -1
   * and unknown groups go to the base class, and every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {

    final int itemIndex = menuItem.getItemId();
    if (itemIndex == -1) {
      return super.onContextItemSelected(menuItem);
    }

    final int groupId = menuItem.getGroupId();
    AudioItem item;

    switch (groupId) {
      case 6: {
        if (playlist != null) {
          item = playlist.getItem(itemIndex);
          if (item != null) {
            item.type.isLiveStream();
            // Only pendingItem is set here. showDialog(3) leads to onPrepareDialog, which starts
            // the actual info fetch.
            pendingItem = item;
            showDialog(3);
          }
        }
        break;
      }
      case 1: {
        if (ringtoneSupported) {
          // If system settings are already writable, the storage permission step comes next.
          // Otherwise the settings screen is requested first, and onActivityResult continues with
          // the storage step.
          if (canWriteSettings()) {
            requestRingtonePermission(1, itemIndex);
          } else {
            requestSettingsPermission(1, itemIndex);
          }
        }
        break;
      }
      case 2: {
        if (notificationSoundSupported) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, itemIndex);
          } else {
            requestSettingsPermission(2, itemIndex);
          }
        }
        break;
      }
      case 3: {
        if (alarmSoundSupported) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, itemIndex);
          } else {
            requestSettingsPermission(3, itemIndex);
          }
        }
        break;
      }
      case 4: {
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            item = playlist.getItem(itemIndex);
            if (item != null) {
              String messageBody = buildShareText(item);
              // buildShareText wraps even an empty body in the listening_to text, so this fallback
              // applies only when that text itself is empty.
              if (messageBody.length() == 0) {
                messageBody = getString(R.string.listening_to,
                    TrackNames.getName(this, currentIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, messageBody);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      }
      case 11: {
        if (playlist != null) {
          item = playlist.getItem(itemIndex);
          // Only remote, non-live tracks can be downloaded before playing.
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            // Request code for the play callback. The next IdGenerator value below goes to the
            // load intent.
            final int requestCode = IdGenerator.next();

            final Playlist plCopy = playlist;

            final String trackName = item.title;
            // This PLAY intent reaches the service later through the callback below. It carries
            // the track index, the playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the saved playlist file.
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this,
                AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", itemIndex);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            if (plCopy != null) {
              intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", plCopy.id);
            }
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                Audio239633_PlaylistManager.getActionPrefix());
            if (trackName != null && !trackName.isEmpty()) {
              intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", trackName);
            }
            final Intent loadIntent = Audio239633_PlaylistManager.createLoadIntent(this,
                "Audio239633_playlist.json");
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            // Request codes from IdGenerator.next() keep this PendingIntent distinct from the
            // load intent above. Otherwise one could replace the other.
            final PendingIntent callback = PendingIntent.getService(this, requestCode, intent, 0);
            if (callback != null) {
              if (audioCacheService != null) {
                // A bound cache service receives the callback directly. Otherwise a DOWNLOAD
                // intent carries the uri, the autoplay flag and the callback.
                audioCacheService.startDownload(item.uri, false, true, callback);
              } else {
                intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", callback);
                startService(intent);
              }

              getEventName();
              getString(R.string.Audio239633_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio239633");
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        if (playlist != null) {
          item = playlist.getItem(itemIndex);
          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            if (audioCacheService != null) {
              // Queues a download without playback, either directly or through a DOWNLOAD intent
              // with AUTOPLAY false.
              audioCacheService.requestDownload(item.uri);
            } else {
              final Intent intent =
                  new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
              intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancelling needs a bound cache service, with no intent fallback.
        if (playlist != null && audioCacheService != null) {
          item = playlist.getItem(itemIndex);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      }
      case 14: {
        playTrack(itemIndex);

        getEventName();
        getString(R.string.Audio239633_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239633");
        break;
      }
      case 15: {
        playTrack(itemIndex);

        getEventName();
        getString(R.string.Audio239633_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239633");
        break;
      }
      // Pause is sent only when the chosen track is the current track of the playlist the service
      // is playing.
      case 16: {
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 17: {
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 18: {
        // insert records whether any progress was reset, and so whether the list needs redrawing.
        boolean insert = false;
        if (audioService != null && playlist != null) {
          // For the track that is playing now, the service seeks to 0 and the cache's stored
          // progress is cleared. For any other track, only the stored progress is cleared, and
          // only when the cache service is bound.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
            }
            insert = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
            insert = true;
          }

          if (insert) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        // Clear from cache
        if (playlist != null) {
          item = playlist.getItem(itemIndex);
          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFile(item.uri);
            } else {
              final Intent intent =
                  new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(menuItem);
      }
    }

    return true;
  }

  // For saving to ringtone directory
  private void requestRingtonePermission(int ringtoneType, int pos) {
    // The request code passed to requestPermissions is the ringtone type itself (1, 2 or 3), which
    // onRequestPermissionsResult maps back. When storage permission is already granted, the sound
    // is set immediately and the pending values are cleared.
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = pos;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final String message = getString(R.string.file_save_permission_request);
        // One listener serves both dialog buttons. Positive asks for the permission using
        // pendingPermissionType as the request code, and negative or any other button drops the
        // pending request.
        final DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio239633.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
                break;
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        // Dismissing the dialog without a button also drops the pending request.
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        };

        showPermissionDialog(message, acceptListener, cancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    } else {
      // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other value sets
      // nothing, but still clears the pending values.
      switch (ringtoneType) {
        case 1:
          setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener acceptListener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The same click listener is attached to OK and Cancel, and it tells them apart by the which
    // argument.
    builder.setMessage(message).setPositiveButton(android.R.string.ok, acceptListener).setNegativeButton(android.R.string.cancel, acceptListener)
        .setOnCancelListener(cancelListener);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Request codes 1 to 3 come from requestRingtonePermission. The track comes from
   * pendingTrackIndex, because the callback carries only the code. An empty grantResults array, as
   * for an interrupted request, sets nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Pending values are cleared for every request code, including codes passed to the base class.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Records the pending request, then shows a dialog whose OK opens the system write-settings
   * screen for this package with request code 50. onActivityResult picks up from there.
   */
  private void requestSettingsPermission(int ringtoneType, int pos) {
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = pos;

    final String message = getString(R.string.write_settings_permission_request);
    final DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    };

    showPermissionDialog(message, acceptListener, cancelListener);
  }

  /**
   * Fills the info dialog fields from the track and optional stream metadata, then shows dialog 2.
   * The work is posted to the main-thread handler so it can be called from the fetch listeners.
   * metadataTask and pendingItem are cleared first, so the fetch counts as finished.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {

    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed rather than dismissed, so the next showDialog(3)
          // creates it afresh.
          removeDialog(3);
          // No metadata, or the shared empty instance compared by identity, shows just the track
          // title with no status section.
          if (metadata == null || metadata == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            final String lineSeparator = System.getProperty("line.separator");
            // A song title from the metadata follows the track title after two line separators.
            // For example, track "Live" and song "Hymn" give "Live", a blank line, then "Hymn".
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle =
                  item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // The status section holds one line each for online or offline (from a status other
            // than 0), current and unique listeners, peak listeners, max listeners and bitrate.
            trackInfoShoutcast =
                getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          // Artist, album and year are always cleared, so onPrepareDialog hides their sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          // The analytics label depends on whether the uri differs from lastBadHtml.
          if (isNewTrackInfo(item.uri)) {
            Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /**
   * A null uri counts as not new, so onPrepareDialog shows the empty metadata path for a live
   * stream without a uri.
   */
  private boolean isNewTrackInfo(String uri) {
    return (uri != null && !uri.equals(lastBadHtml));
  }

  /**
   * Dialog 2 is the track info dialog and dialog 3 is the progress dialog shown while info is
   * fetched. Other ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog;
    switch (dialogId) {
      case 2: {
        final LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView, because onPrepareDialog fills it on each
        // show and onSaveInstanceState reads its scroll offset.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        dialog = builder.create();
        break;
      }
      case 3: {
        final ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling stops the running fetch and clears the pending item. removeDialog then
        // discards the dialog instead of keeping it for reuse.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(dialogId);
      }
    }

    return dialog;
  }

  /**
   * Runs on every show. For dialog 2 it copies the stored fields into the view. For dialog 3 it
   * starts fetching info for pendingItem, choosing the loader by track kind.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    if (dialogId == 2) {
      // Skipping preparation when the flag is clear leaves the views as they were, such as after
      // OK has already been pressed.
      if (!showingTrackInfo) {
        return;
      }
      if (trackInfoView != null) {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          } else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }
        View v, w;
        v = trackInfoView.findViewById(R.id.artist_heading);
        w = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional section (artist, album, year, stream status, description) shows its
        // heading, divider line and text only when the text is non-empty. Otherwise all three are
        // set to GONE.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (v != null) {
            v.setVisibility(View.VISIBLE);
          }
          if (w != null) {
            w.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (v != null) {
            v.setVisibility(View.GONE);
          }
          if (w != null) {
            w.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        v = trackInfoView.findViewById(R.id.album_heading);
        w = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (v != null) {
            v.setVisibility(View.VISIBLE);
          }
          if (w != null) {
            w.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          // album name blank, hide everything
          if (v != null) {
            v.setVisibility(View.GONE);
          }
          if (w != null) {
            w.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        v = trackInfoView.findViewById(R.id.year_heading);
        w = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (v != null) {
            v.setVisibility(View.VISIBLE);
          }
          if (w != null) {
            w.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          // year blank, hide everything
          if (v != null) {
            v.setVisibility(View.GONE);
          }
          if (w != null) {
            w.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        v = trackInfoView.findViewById(R.id.shoutcast_heading);
        w = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (v != null) {
            v.setVisibility(View.VISIBLE);
          }
          if (w != null) {
            w.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          // shoutcast status blank, hide everything
          if (v != null) {
            v.setVisibility(View.GONE);
          }
          if (w != null) {
            w.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        v = trackInfoView.findViewById(R.id.description_heading);
        w = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (v != null) {
            v.setVisibility(View.VISIBLE);
          }
          if (w != null) {
            w.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The saved scroll offset is applied in a posted runnable, after the scroll view has
              // been laid out with the new text.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          // description blank, hide everything
          if (v != null) {
            v.setVisibility(View.GONE);
          }
          if (w != null) {
            w.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
    } else if (dialogId == 3) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams use MetadataTask on the stream uri, unless the uri equals lastBadHtml. In
        // that case the dialog is shown with empty metadata at once.
        if (item.type.isLiveStream()) {
          if (isNewTrackInfo(item.uri)) {
            pendingItem = item;
            final MetadataTask.LoadListener metadataListener = new Audio239633_DownloadTrackInfoListener(this, item);

            final MetadataTask task = new MetadataTask(metadataListener);
            metadataTask = task;
            task.execute(new String[] {item.uri});
          } else {
            // Bad 7.html. Still need to show the track info.
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          pendingItem = item;
          final MetadataListener infoListener = new Audio239633_MetadataTrackInfoListener(this, item);

          if (item.isAsset()) {
            // File
            final AssetInfoTask task = new AssetInfoTask(infoListener);
            // Assets are opened through the asset manager. A non-empty playlist folder is
            // prefixed, so folder "audio" and uri "a.mp3" open "audio/a.mp3".
            metadataTask = task;
            try {
              String fileName = item.uri;
              final String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
              }
              task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
            } catch (IOException e) {
              // If the asset cannot be opened, the fetch state is cleared and an error runnable is
              // posted to the main-thread handler.
              e.printStackTrace();
              metadataTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio239633_TrackInfoErrorRunnable(this, item));
              }
            }
          } else {
            // Stream
            final FileInfoLoader task = new FileInfoLoader(infoListener);
            // Any track that is neither a live stream nor an asset is read from its uri by
            // FileInfoLoader.
            metadataTask = task;
            task.execute(new String[] {item.uri});
          }
        }
      } else {
        // No pending item, for example after the fetch was cancelled, posts the unable-to-get-info
        // runnable and logs the error.
        if (handler != null) {
          handler.post(new Audio239633_UnableToGetInfoRunnable(this));
        }

        Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case 50:
        // Request code 50 returns from the write-settings screen. If settings are now writable and
        // a request is still pending, the flow continues with the storage permission step.
        // Otherwise the request is dropped.
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
            requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
          }
        } else {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  // For setting ringtone and other device sound settings
  private boolean isPhone() {
    // The device counts as a phone when no TelephonyManager is returned, or when its phone type is
    // anything other than PHONE_TYPE_NONE.
    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }

    return false;
  }

  /**
   * Checks, in this order, that external storage is mounted, that a playlist exists, that the
   * index is valid, that the track is not a live stream, and that a ringtone goes only to a phone.
   * A toast explains the first failure. It then starts SetRingtoneService with the track, the
   * playlist folder and the RingtoneManager type.
   */
  private void setAsRingtone(int position, int type) {
    final String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
    }

    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_live_stream,
              getMediaTypeName(type)), Toast.LENGTH_LONG).show();
    } else {

      if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
      } else {
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      }
    }
  }

  /**
   * Accepts only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE, and throws for any other value.
   * setAsRingtone passes only those three.
   */
  private String getMediaTypeName(int mediaType) {
    switch (mediaType) {
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
    }

    throw new IllegalArgumentException("Invalid type: " + mediaType);
  }

  // For sharing
  private String buildShareText(AudioItem item) {
    // Builds the body shared for a track: the title, then artist, album and year in parentheses,
    // comma separated and skipping blanks, then the uri for remote tracks. For example, title
    // "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". Without a title, only the
    // uri is used.
    String messageBody = "";
    if (item != null) {
      String trackName = item.title;
      if (trackName != null && trackName.length() > 0) {
        // The flag named trackNumber is set from the year field.
        boolean artistName = false;
        final String artist = item.artist;
        boolean albumName = false;
        final String album = item.album;
        boolean trackNumber = false;
        final String year = item.year;

        if (artist != null && artist.length() > 0) {
          artistName = true;
        }
        if (album != null && album.length() > 0) {
          albumName = true;
        }
        if (year != null && year.length() > 0) {
          trackNumber = true;
        }

        if (artistName || albumName || trackNumber) {
          trackName += " (";
          if (artistName) {
            trackName += artist;
            if (albumName) {
              trackName += ", " + album;
            }
            if (trackNumber) {
              trackName += ", " + year;
            }
          } else if (albumName) {
            trackName += album;
            if (trackNumber) {
              trackName += ", " + year;
            }
          } else if (trackNumber) {
            trackName += year;
          }
          trackName += ")";
        }

        if (item.isRemote()) {
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += item.uri;
        }

        messageBody = trackName;
      } else {
        final String uriString = item.uri;
        if (uriString != null && uriString.length() > 0) {
          messageBody = item.uri;
        }
      }
    }

    // The body is always wrapped in the listening_to text, so the result is non-empty whenever
    // that text is non-empty.
    return getString(R.string.listening_to, messageBody);
  }

  /**
   * Handles the control bar buttons. Null views are ignored, and ids that match no control do
   * nothing.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    final int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play hands this playlist to the service, whatever it was playing, and starts at the
        // playlist's current index, or 0 without a playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getString(R.string.Audio239633_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239633");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // When this playlist is playing, previous and next are left to the service. Otherwise only
      // the local current index moves and the list redraws, so the next play starts from there.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
      // state.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = getRepeatMode();

      final String text;
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a press
      // while ONE_TRACK is stored switches to ALL_TRACKS and shows the repeating-all toast.
      switch (mode) {
        case OFF:
          text = getString(R.string.repeating_current_song);
          mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, text);
          break;
        case ONE_TRACK:
          text = getString(R.string.repeating_all_songs);
          mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, text);
          break;
        case ALL_TRACKS:
          text = getString(R.string.repeat_is_off);
          mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, text);
          break;
      }
    }
  }

  /**
   * Expands the refresh action view when the menu item exists. Before the menu exists, it sets
   * startProgressWhenReady, and onCreateOptionsMenu shows the spinner then.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the spinner if the item exists and drops any deferred request.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Rebuilds the control bar from the service. Controls are enabled only while the service plays
   * this playlist: the seek bar gets duration, position and a seek listener, and the progress poll
   * starts if playing. Otherwise every control resets to its empty state with the no_track title.
   */
  private void updatePlayerUi() {
    // The seek bar is looked up again on each call because onStop nulls it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service when the title view is not cached, or when the
          // current status is empty or the no_track text. A custom status such as an error message
          // otherwise stays.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          } else if (statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // A position or duration of -1 shows 0:00.
          final int current = audioService.getPosition();
          if (current != -1) {
            seekBar.setProgress(current);
            setCurrentTime(TimeFormat.format(current));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          final int total = audioService.getDuration();
          if (total != -1) {
            setTotalTime(TimeFormat.format(total));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only while this playlist is the service's. Programmatic
        // setProgress calls from the poll are ignored here.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        // Make all progress indicators go away
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Redrawing the list clears any per-row progress shown for a track that no longer plays.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Launch an intent to load the playlist
  private void loadPlaylist(long maxAgeMillis) {
    // Asks the manager service to load the saved JSON file, passing maxAgeMillis, where callers
    // use 86400000 (24 hours) or 0. The result arrives as PLAYLIST_LOADED, or as
    // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
    Intent intent =
        new Intent("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.action.LOAD", null,
            Audio239633.this, Audio239633_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
        "Audio239633_playlist.json");
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  // Launch an intent to save the playlist
  private void savePlaylist() {
    // The playlist is placed in the manager's static slot before the SAVE intent is started.
    // Completion arrives as PLAYLIST_SAVED, which needs no action here.
    Intent intent =
        new Intent("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.action.SAVE", null,
            Audio239633.this, Audio239633_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
        "Audio239633_playlist.json");
    Audio239633_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hand a newly loaded playlist to the service, keeping the current track if possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands a newly loaded playlist to the service while keeping the track it is on. When the
    // service's playlist is an unrelated one, the method returns before setPlaylist and the
    // service keeps its own playlist.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Playlist.checkState() runs before the equality checks below. The return that
        // follows skips it only when the service holds an unrelated playlist. In that case the
        // service playlist is left alone.
        Playlist.checkState();
        // Index matching is needed only when the service holds a different instance. For an equal
        // one, only the playback state is copied.
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The playlists might be different instances, but still contain
          // the same tracks. Try to find the current index of the service
          // playlist's current track in the new playlist.
          int newCurrent = servicePlaylist.getCurrentIndex();
          // The service's current index is kept when its item there is the service's current item.
          // Otherwise the current item is searched in the new playlist, first by item, then by
          // uri. For example, if the item is not found directly but its uri is at index 4, index 4
          // becomes current.
          if (newCurrent == -1
              || !AudioItem.areSame(servicePlaylist.getItem(newCurrent), audioService.getCurrentItem())) {
            final AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              newCurrent = newPlaylist.indexOf(currentTrack);
              if (newCurrent == -1) {
                newCurrent = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              newCurrent = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's current index as it was.
          if (newPlaylist.isValidIndex(newCurrent)) {
            newPlaylist.setCurrentIndex(newCurrent);
          }
        }
        // The new playlist takes over the service's playback state, so the controls read the same
        // state after the swap.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * True only with a bound cache service, a non-empty file name, and a file that exists at the
   * path the service returns for that name.
   */
  private boolean cacheFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getPath(fileName)).exists();
  }

  // Listen for playlist status changes.
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Handles the playlist manager's result broadcasts. Loaded and expanded playlists replace the
     * activity's playlist, take the stored modes, and are synced to the service and the list.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before playlist is replaced, so it compares the service's playlist with the old
        // one. It is true when the service has no playlist or was on this one.
        boolean updateService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist pl = Audio239633_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          // Stored preference modes override whatever modes the loaded file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded playlist is saved again right away, through the manager's SAVE action.
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlayerUi();

          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // With no usable saved file, the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean updateService = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist pl = Audio239633_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when the manager has no current playlist.
        hideRefreshProgress();
      } else if ("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.dalvitix.dev16.greekaudiobible.Audio239633.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        final String statusStr =
            intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // The STATUS extra must name a PlaylistStatus constant. Only an expansion error changes
          // the UI, by hiding the spinner.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              hideRefreshProgress();
              break;
            }
            case ERROR_SAVING: {
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Stops the blink and forces the time label visible, so it is not left hidden in the middle of a
   * blink. Nothing happens before the label has been looked up.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Brings the cache states of the playlist's tracks up to date
  final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Activity whose playlist and services are read and updated from the background thread. It
     * must be set before execute, because doInBackground dereferences it.
     */
    Audio239633 activity;

    @Override
    protected void onCancelled() {
    }

    /**
     * Walks the playlist and brings each ready cache entry up to date. It returns true if any
     * entry changed, and stops early once cancelled.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
      boolean updated = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // autodelete and purgeQueued come from CacheSettings for the whole pass. A downloaded
        // entry keeps its flag only when autodelete is true and its file still exists.
        final boolean autodelete = CacheSettings.isCacheEnabled();
        final boolean purgeQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service holds a different playlist, currentItem is AudioItem.empty() instead
          // of the service's track.
          final boolean playlistIsLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          final AudioItem currentItem = playlistIsLoaded
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            final AudioItem ci = activity.playlist.getItem(i);
            if (ci != null) {
              final String uri = ci.uri;
              final boolean playPauseCurrent = ci.isSameAs(currentItem);
              if (activity.audioCacheService.isReady(uri)) {
                final CacheItem item = activity.audioCacheService.getItem(uri);
                if (item.downloaded) {
                  // Clears the downloaded flag when the file is gone or autodelete is off.
                  if (!(autodelete && activity.cacheFileExists(item.fileName))) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    updated = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // An entry in DOWNLOADED state without the flag gets the flag back if its file
                  // exists. Otherwise it is reset to NONE.
                  if (autodelete && activity.cacheFileExists(item.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                final CacheItem.CacheState state = item.state;
                // With purgeQueued set, a QUEUED entry is requested again, but only for remote,
                // non-live tracks.
                if (purgeQueued && state == CacheItem.CacheState.QUEUED) {
                  if (ci.isRemote() && !ci.type.isLiveStream()) {
                    activity.audioCacheService.requestDownload(ci.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING)
                    && (!playlistIsLoaded || !playPauseCurrent)) {
                  // A PLAYING or STREAMING state left on any track other than the service's
                  // current one is reset to STOPPED.
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing, or PAUSED
              // when paused. A stopped service leaves it unchanged.
              if (playlistIsLoaded && playPauseCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }
                updated = true;
              }
            }
          }
        } else {
          // Without a service, only the downloaded flags are reconciled, with the same rules as
          // above. Play states are left as they are.
          final int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            final AudioItem ci = activity.playlist.getItem(i);
            if (ci != null) {
              final String uri = ci.uri;
              if (activity.audioCacheService.isReady(uri)) {
                final CacheItem item = activity.audioCacheService.getItem(uri);
                if (item.downloaded) {
                  if (autodelete && activity.cacheFileExists(item.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                } else {
                  if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (autodelete && activity.cacheFileExists(item.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }

      return Boolean.valueOf(updated);
    }

    @Override
    protected void onPostExecute(Boolean updated) {
      // The list is redrawn only when the task ran to completion and changed something.
      if (!isCancelled() && updated && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  // Show status messages
  private void showToast(String text) {

    // One Toast is reused, so rapid mode toggles replace its text instead of queueing several
    // toasts. Null or empty text shows nothing.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void setTotalTime(String text) {
    // The label is looked up on demand, because a recreated activity starts with these view fields
    // null.
    if (totalTimeView == null) {
      // Try again in case we were destroyed and re-created
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      // Try again in case we were destroyed and re-created
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    // statusText is recorded even when no title view is found, so the text can still be saved and
    // compared later.
    statusText = text;

    if (trackTitleView == null) {
      // Try again in case we were destroyed and re-created
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * The pause button is shown only when isPlaying is true and the service plays this playlist.
   * Otherwise the play button shows, so exactly one of the two is visible when both exist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Show play button or pause, depending on state
    boolean showPause = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SEQUENTIAL and any other mode reset the shuffle icon with the secondary tint. SHUFFLE keeps
   * the current icon and switches to the primary tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    final ImageButton modeIndicator =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (modeIndicator != null) {
      final Drawable icon;
      switch (mode) {
        case SEQUENTIAL: {
          icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          modeIndicator.setImageDrawable(icon);
          modeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          modeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          modeIndicator.setImageDrawable(icon);
          modeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    final ImageView modeIndicator =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (modeIndicator != null) {
      final Drawable icon;
      switch (mode) {
        case OFF: {
          icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          modeIndicator.setImageDrawable(icon);
          modeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        // One-track repeat uses its own icon. All-tracks repeat uses the plain repeat icon, so the
        // two active modes differ by icon and both use the primary tint.
        case ONE_TRACK: {
          icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
          modeIndicator.setImageDrawable(icon);
          modeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          modeIndicator.setImageDrawable(icon);
          // The tint that remains is primaryColor, because the next setColorFilter call replaces
          // this one.
          modeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          modeIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          modeIndicator.setImageDrawable(icon);
          modeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }
}
