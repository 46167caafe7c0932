/*
 * Shows a playlist of audio tracks and drives playback through a bound audio service, with a
 * second bound cache service that handles downloads. onCreate either builds the playlist straight
 * from resource arrays or asks the playlist manager service to load or expand it; results come
 * back as local broadcasts, and the inner receivers replace the playlist field, hand it to the
 * audio service and refresh the adapter. onStart binds both services and registers the receivers,
 * and onStop saves, unbinds and unregisters them, so service calls are only meaningful between
 * those two callbacks. Shuffle and repeat modes are kept in shared preferences and reapplied to
 * every playlist that arrives. Row context menus lead through permission checks to ringtone
 * setting, or to sharing, downloading and the two track-info dialogs.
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
import android.support.v4.view.MenuItemCompat;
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
 * Implements the click listener for the control buttons plus the item-click and context-menu
 * callbacks of PlaylistAdapter; updateAdapter passes this activity to the adapter once for each
 * role.
 */
public class Audio239661 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  static private boolean firstLaunch = true;
  /**
   * One helper shared by every instance of this screen; isActivityEnabled asks it whether the
   * screen is enabled.
   */
  static private AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

  @Override
  protected final boolean isActivityEnabled() {
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio239661_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    // The layout set here must provide the music_controls stub, the recycler view and the ad
    // container that onCreate looks up; recyclerView is used without a null check.
    setContentView(R.layout.audio_main);
  }

  //--------------
  // Instance Data
  //--------------

  private Playlist playlist;

  // This keeps track of the last bad 7.html page we received.
  volatile String lastBadHtml;

  /**
   * Every receiver in this class is registered and unregistered through this manager, so they only
   * see broadcasts sent inside this app's process.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Index passed to TrackNames.getName when sharing cannot build a description of the track.
   */
  int trackIndex = -1;
  /**
   * pendingGroup and pendingItemId remember which context action and row are waiting on a
   * permission prompt; -1 in either means nothing is pending, and each outcome path resets both.
   */
  private int pendingGroup = -1;
  private int pendingItemId = -1;
  @SuppressWarnings("unused")
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is reused so quick taps on the shuffle or repeat button replace its text rather than
   * queue several toasts.
   */
  private Toast toast = null;
  /**
   * Foreground tint for the controls; applyColors overwrites it with the themed text color or a
   * caller-supplied color.
   */
  private int primaryColor = 0xdfffffff;
  /**
   * Tint for the shuffle and repeat indicators when their mode is off; derived from primaryColor
   * in applyColors.
   */
  private int secondaryColor = 0xdfffffff;

  protected RecyclerView recyclerView;
  /**
   * Kept so savePosition can read the first fully visible row and updateAdapter can scroll back to
   * it.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Null until onCreateOptionsMenu runs, and kept null when the refresh action is removed;
   * startRefreshAnimation checks it to decide whether to animate now or defer.
   */
  private MenuItem refreshMenuItem;
  /**
   * True only for expandable playlists; decides whether the refresh action survives in the menu,
   * and is saved across recreation.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * Records a refresh animation requested before the menu existed; onCreateOptionsMenu replays it
   * once refreshMenuItem is available.
   */
  private boolean startProgressWhenReady;


  /**
   * Request to start track 0 once both the playlist and the service are ready; onServiceConnected
   * and updateAdapter each clear it after acting.
   */
  private boolean pendingAutoPlay;
  /**
   * Track index taken from the launching intent; whichever of onServiceConnected and updateAdapter
   * first has both a playlist and a service plays it and resets this to -1.
   */
  private int autoPlayTrack = -1;

  // Service binding and related data
  private boolean serviceBound = false;
  private boolean cacheBound;
  /**
   * Set as soon as a bind is issued, before the connection callback, so onStart does not bind
   * twice and onStop still unbinds a connection that is still pending.
   */
  private boolean bindingRequested = false;
  /**
   * Taken from the binder in onServiceConnected and may be null; almost every use below checks it
   * first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Each receiver field is non-null exactly while that receiver is registered; onStart creates
   * them and onStop unregisters and clears them.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  // "Add to" enable/disable
  private boolean ringtoneEnabled = false;
  /**
   * These flags gate the ringtone, notification, alarm and share entries of the row context menu;
   * none is reassigned in this class, so with these values only share and track info are offered.
   */
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * Keeps the share action pinned to the toolbar in onCreateOptionsMenu; when false the item is
   * removed from the menu.
   */
  private boolean showShareAction = true;

  // Track info retrieval and display
  boolean showingTrackInfo;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Item whose info is being fetched; non-null while the progress dialog is pending, and saved as
   * a parcelable so the fetch can restart after recreation.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The trackInfo strings and scroll offset hold what dialog 2 displays; they are saved and
   * restored so the dialog can be rebuilt with the same text after recreation.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  private TrackInfoTask trackInfoLoader;

  // Controls display
  private SeekBar seekBar;
  /**
   * Views looked up lazily by the setters below; onStop nulls trackTitle and seekBar so the next
   * use looks them up again.
   */
  private TextView timeCurrent, timeTotal, trackTitle;
  private ImageButton playButton, pauseButton;

  /**
   * Last non-default background applied to the controls strip by applyColors(int, int).
   */
  private int controlsBackground;
  private boolean blinkOn = false;
  /**
   * Created on the thread that constructs the activity; showTrackInfo and onPrepareDialog post
   * dialog work through it.
   */
  private final Handler handler = new Handler();

  /**
   * Last text given to setTrackTitle; saved with the instance state and compared with the no_track
   * string to decide whether a new now-playing text may replace it.
   */
  private String statusText;

  /**
   * While paused the runnable flips the current-time label between visible and invisible on every
   * tick, so the label blinks; resetTrackTime stops the timer and leaves the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (Audio239661.this.timeCurrent != null) {
        if (Audio239661.this.blinkOn) {
          Audio239661.this.timeCurrent.setVisibility(View.VISIBLE);
        } else {
          Audio239661.this.timeCurrent.setVisibility(View.INVISIBLE);
        }
        // The flag flips after it is applied, so starting with blinkOn false the first tick hides
        // the label and the next shows it.
        Audio239661.this.blinkOn = !Audio239661.this.blinkOn;
      }
    }
  });

  /**
   * Cancelled and dropped in onStop so its work does not continue after the services are unbound.
   */
  private PlaylistCacheSyncTask cacheSyncTask;

  //---------------------
  // Service Connection
  //---------------------

  private ServiceConnection audioConnection = new ServiceConnection() {
    // Runs when the audio service bind completes: it refreshes the controls, reconciles the
    // service's playlist with ours, then starts any pending autoplay.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; what get() returns is checked for null
      // before each use below.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // Update controls to reflect service state.
      updatePlaybackControls();
      // Reconnecting to a session of this playlist that is already paused restarts the blinking
      // time label, as a Paused broadcast would.
      if (audioService != null && isPlayingPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      // Without a playlist here nothing is reconciled; a later broadcast or updateAdapter call
      // delivers it instead.
      if (Audio239661.this.playlist != null && audioService != null) {
        // If we have a pending playlist to load into the service, do that now.
        Playlist loadPlaylist = audioService.getPlaylist();
        // An empty service simply takes our playlist; setAutoPlay(false) keeps the handover from
        // starting playback by itself.
        if (loadPlaylist == null || loadPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else {
          // For the same playlist the service's instance is adopted, so the current index and
          // playback state shown by the list match what is actually playing; the adapter is
          // switched to that instance too.
          if (playlist.isSamePlaylist(loadPlaylist)) {
            playlist = loadPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Update playlist in adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(loadPlaylist);
            }
          }
        }

        // If we have pending playback, do that now.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      // Icons are refreshed from the stored modes on every connect, even when no playlist was
      // reconciled.
      updateShuffleIcon(loadShuffleMode());
      updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag changes here; audioService keeps its last value until onDestroy clears it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Calls selectFile before loadAndMerge on each connect, naming the shared cache file and
      // then this screen's own file.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      if (audioCacheService != null) {
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.loadAndMerge("Audio239661_cache.dat");
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      trackInfoLoader = null;
    }
  };


  //----------------------
  // BroadcastReceiver(s)
  //----------------------

  @SuppressWarnings("WeakerAccess")
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Keeps the controls in step with the audio service's broadcasts: state changes, seek position,
   * now-playing text and errors.
   */
  @SuppressWarnings("WeakerAccess")
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service is bound and playing this screen's playlist,
      // so playback of another playlist cannot move these controls.
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        String playbackStateString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws for a missing extra or for a name that matches no constant, so the
        // service must always send a valid state name.
        @SuppressWarnings("UnnecessaryLocalVariable") AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
        switch (playbackState) {
          case Stopped:
            // After onStop the cached seek bar is null, so it is looked up again before being
            // reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlaybackButtons(false);
            resetTrackTime();
            // Clears the title when it shows a track name or an error, but keeps the no_track
            // text; for example statusText equal to no_track stays as it is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlaybackButtons(true);
            resetTrackTime();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // updatePlaybackControls also sets the duration, the title and starts the once-a-second
          // progress updater.
          case Playing:
            updatePlaybackControls();
            setPlaybackButtons(true);
            resetTrackTime();
            break;
          case Paused:
            setPlaybackButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
        }

        // Update title icon in list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormat.format(seekPos));
        }
      } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track; when the service is stopped and the title holds a status
        // other than no_track, the title is blanked rather than replaced with the new text.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
            // if we're stopped and we have a status, don't change it.
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do when the track changes.
      } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
        // A broadcast without a message leaves the title untouched.
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Receives the playlist manager's results for load, expand, save and error requests, and
   * installs each newly loaded playlist on the screen and in the service.
   */
  @SuppressWarnings("WeakerAccess")
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // If we're playing, and we loaded a playlist that is the same as the one
        // playing, then we copy some stuff from the new playlist to keep it playing
        // properly.
        boolean playlistIsActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Stored modes override whatever the loaded playlist carried, so the user's last choice
        // always wins.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio239661_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Syncing first copies the playing track's index and playback state into the new
          // playlist before the adapter and the service see it.
          syncServicePlaylist(playlist);
          updateAdapter();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          // Only this loaded branch saves here; the expand request already asks the manager to
          // save after expanding.
          savePlaylist();
          if (playlistIsActive) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackControls();
          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no stored playlist could be loaded, the playlist is rebuilt from the resource
        // arrays instead.
        expandPlaylist();
      } else if ("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistIsActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio239661_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          updateShuffleIcon(loadShuffleMode());
          updateRepeatIcon(loadRepeatMode());
          if (playlistIsActive) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The refresh spinner stops whether or not an expanded playlist came back.
        stopRefreshAnimation();
      } else if ("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");

        if (statusStr != null) {
          // Same valueOf rule as above: the status extra must name a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {

            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              // Only expansion errors stop the spinner, because only expansion starts it.
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  @SuppressWarnings("UnusedParameters")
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
   * Order matters here: the controls are inflated and wired first, the recycler is set up before
   * any updateAdapter call, saved state is restored, and only then is the playlist built or
   * requested.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio239661_activity_title);

    // Stub contains a music_controls placeholder.  We need to change
    // this to the appropriate layout and inflate it.
    ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
    if (stubControls != null) {
      stubControls.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id its own layout gives it instead of taking one
      // from the stub.
      stubControls.setInflatedId(View.NO_ID);
      View uiChild = stubControls.inflate();
      if (uiChild == null) {
        stubControls.setVisibility(View.GONE);
      }
    }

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

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // improves performance by setting to true.  We are making the assumption that
    // we should not change the size of the RecyclerView based on the content in
    // the adapter.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True if the info dialog was showing or an info fetch was under way before recreation; either
    // case changes the age limit passed to loadPlaylist.
    boolean gettingTrackInfo;
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // Restoring the pending item lets the progress dialog, when prepared again, restart the
      // interrupted fetch for the same item.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The title is restored at once; updatePlaybackControls later replaces it only when it is
      // no_track or the title view is unset.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }

    Intent intent = getIntent();
    // Only the first creation reads the autoplay extra, so a rotation does not start the track
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // When the manager is already busy, for example after a rotation, no second request is sent;
    // its broadcast will deliver the playlist.
    if (!Audio239661_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandable playlists are loaded through the playlist manager; simple ones are
      // built directly from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio239661_track_types, R.array.Audio239661_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long fetchMillis = 0;
        // Passes a max age of one day, 86,400,000 ms (24 × 60 × 60 × 1000), unless track info is
        // showing or being fetched, in which case 0 is passed.
        if (!showingTrackInfo && !gettingTrackInfo) {
          fetchMillis = 86400000L;
        }
        loadPlaylist(fetchMillis);
      } else {
        // Non-expandable playlists are built synchronously from the resource arrays and shown at
        // once, with no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239661/playlist_351623_214224_239661";
        expander = expander.addTracks(this, R.array.Audio239661_track_files, R.array.Audio239661_track_titles, R.array.Audio239661_track_descriptions, R.array.Audio239661_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        updateAdapter();
      }
    } else {
      // On a fresh start the flags are computed here; after recreation the saved values stand.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio239661_track_types, R.array.Audio239661_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Restarts the spinner for an expansion that is still running; if the menu is not built yet
      // it is deferred.
      if (Audio239661_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes applyColors take the foreground color from the toolbar theme.
    applyColors(-1);
  }

  // A color of -1 means the color is taken from the toolbar theme.
  private void applyColors(int backgroundColor) {
    // -1 means use the theme, so an opaque white passed in as an int (0xFFFFFFFF, which equals -1)
    // is also treated as use-the-theme; without a toolbar theme attribute primaryColor keeps its
    // previous value.
    if (backgroundColor == -1) {
      int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      primaryColor = backgroundColor;
    }
    // secondaryColor starts equal to primaryColor and is replaced by a theme-derived variant when
    // a toolbar theme exists.
    secondaryColor = primaryColor;
    int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
    }

    // These locals shadow the fields and look each view up again; playback buttons and texts get
    // primaryColor, the two indicators get secondaryColor, and updateShuffleIcon and
    // updateRepeatIcon later retint the indicators by mode.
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

    ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryColor);
    }
  }

  /**
   * A background of -1 leaves the controls strip as it was; the foreground is passed on unchanged,
   * so -1 there also means take the color from the theme.
   */
  @Override
  protected final void applyColors(final int background, final int foreground) {
    if (background != -1) {
      controlsBackground = background;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(controlsBackground);
      }
    }

    applyColors(foreground);
  }

  static private String eventName() {
    // Produces "audio_event" by lowercasing the prefix and appending the suffix.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binds the audio and cache services together and registers the three receivers; onStop undoes
   * each of these steps.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // bindingRequested stops a second bind while the first connection is still pending. onStop
    // clears it when it unbinds.
    if (!serviceBound && !bindingRequested) {
      bindingRequested = true;
      // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the START
      // action and player type 0.
      Intent bindIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, Audio239661.this, AudioService.class);
      bindIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
      Audio239661.this.bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register audio event receiver
    if (Audio239661.this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Shows the no-track state right away; the controls are refreshed again once the service
    // connects.
    updatePlaybackControls();
  }

  /**
   * For expandable playlists, returning to the screen re-expands if the manager last reported
   * EXPANDED, or reloads with a one-day age limit if it reported SAVED; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio239661_PlaylistManager.getStatus(this);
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

  /**
   * Stores the scroll position and current track each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves the playlist, cancels the sync task, unbinds both services, unregisters the receivers
   * and drops cached views; onStart must redo all of it.
   */
  @Override protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      // No save is requested while the manager reports that it is already saving or expanding.
      if (!Audio239661_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Disconnect from AudioService
    if (serviceBound || bindingRequested) {
      this.unbindService(audioConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      bindingRequested = false;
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

    // Forces updatePlaybackControls and setTrackTitle to look these views up again after a
    // restart.
    trackTitle = null;
    seekBar = null;

    resetTrackTime();
    stopRefreshAnimation();
  }

  /**
   * Cancels any running info fetch and clears the pending item and the service reference before
   * the base class tears down.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys written here are the ones onCreate reads back; the dialog's scroll offset is taken live
   * from its scroll view only when the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Written only when a fetch is pending; otherwise onCreate reads null and does not restart a
    // fetch.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View ourScrollView = trackInfoView.findViewById(R.id.scrollview);
        if (ourScrollView != null) {
          trackInfoScrollY = ourScrollView.getScrollY();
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
   * Seeds the manager with an empty playlist carrying path, modes and id, then sends the resource
   * array ids and file name so the manager expands the tracks and saves the result; the outcome
   * arrives as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239661_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio239661/playlist_351623_214224_239661";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.id = getClass().getName();
    // The seed playlist is placed in the manager's static slot before the expand request is sent.
    Audio239661_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239661_track_files);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239661_track_titles);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239661_track_descriptions);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239661_track_types);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239661_playlist.json");
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter or gives it the new playlist, scrolls to the saved row, and then starts
   * any pending autoplay once the service is bound.
   */
  private void updateAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      // The activity is passed as context, item-click listener and context-menu listener.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239661));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Then, we set the scroll position to whatever its been in the past.
    SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
    if (appPrefs != null) {
      // Row saved by savePosition; 0 when nothing was saved.
      int listIndex = appPrefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Autoplay only starts when the service is stopped, or paused on a different playlist, so an
    // active session of this playlist is not restarted; for example AutoPlayTrack 3 while paused
    // on this playlist plays nothing and resets the request to -1.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (!pendingAutoPlay) {
        return;
      } else {
        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before anything plays.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    eventName();
    getString(R.string.Audio239661_activity_title);
    Analytics.logEvent("Audio", "Play", Audio239661.class.getSimpleName());
  }


  /**
   * Moves the playlist cursor, then, only when the adapter has an item at that row and the service
   * exists, hands the playlist to the service and sends a play intent with TRACK_INDEX.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
      startService(intent);
      // With the view reference null, the next title update looks the view up again and
      // updatePlaybackControls takes the new now-playing text.
      trackTitle = null; // Make sure it resets
      // If the service is not bound yet the play intent is also used for binding, and
      // onServiceConnected finishes the control update.
      if (!serviceBound) {
        bindingRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackControls();
      }
    }
  }

  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the scroll position and track
   * kept by savePosition go to getPreferences instead.
   */
  private SharedPreferences preferences() {
    return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service, the local playlist and the icon, then stores its name with a
   * synchronous commit; a toast appears only for non-empty text, which the menu path never passes.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences prefs = preferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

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
   * Shuffles the local playlist first; the service's copy is shuffled again only if its order
   * still differs, so when the service holds the same instance it is not shuffled twice, and with
   * no local playlist the service copy is always shuffled.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = preferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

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
   * Reads the stored mode name with OFF as default; valueOf throws if the stored name matches no
   * constant, and the playlist, service and OFF fallbacks apply only when no preferences object is
   * returned.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = preferences();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
   * Same lookup as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = preferences();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
   * Despite its name, lastVisiblePosition holds the first fully visible row; NO_POSITION (-1),
   * when no row is fully visible, is stored as 0.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int lastVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastVisiblePosition == RecyclerView.NO_POSITION) {
        lastVisiblePosition = 0;
      }

      // The first one is the first completely visible . . .
      SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
      if (appPrefs != null) {
        SharedPreferences.Editor editor = appPrefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", lastVisiblePosition);
          if (playlist != null) {
            // Playback state and current index are stored only when a playlist exists.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Pins the share action when enabled, and keeps the refresh action only for expandable
   * playlists; a spinner requested before the menu existed starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes are
   * checked; any shuffle mode other than SEQUENTIAL checks the on entry.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        MenuItem showThis = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (showThis != null) {
          showThis.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int menuItemResId;
        // The default branch covers OFF and any other repeat mode.
        switch (repeatMode) {
          case ONE_TRACK:
            menuItemResId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemResId = R.id.repeat_mode_all;
            break;
          default:
            menuItemResId = R.id.repeat_mode_off;
            break;
        }
        MenuItem chosenRepeatMenuItem = subMenu.findItem(menuItemResId);
        if (chosenRepeatMenuItem != null) {
          chosenRepeatMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returns true for the items it handles; the shuffle entries leave handled false, so the base
   * class also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        handled = true;
        // Saves the scroll position before expansion so updateAdapter can restore it when the new
        // playlist arrives.
        savePosition();

        expandPlaylist();

        eventName();
        getString(R.string.Audio239661_activity_title);
        Analytics.logEvent("Audio", "Refresh", Audio239661.class.getSimpleName());
        Analytics.logAction("Audio", "Refresh", null);

        break;

      case R.id.stop:
        handled = true;
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        // The repeat entries are handled only when a playlist exists; otherwise they fall through
        // to the base class.
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      // Builds the share text from the service's now-playing text plus the uri of a remote item,
      // otherwise from the local current item via describeItem, otherwise from TrackNames with
      // trackIndex.
      case R.id.share:
        String currentTrackVerbose = "";
        if (audioService != null && audioService.hasTrack()) {
          String currentTrackTitle = audioService.getNowPlayingText();
          if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
            currentTrackVerbose = getString(R.string.listening_to, currentTrackTitle);
          }
          AudioItem currentAudioItem = audioService.getCurrentItem();
          if (currentAudioItem != null) {
            if (currentAudioItem.isRemote()) {
              if (currentTrackVerbose.length() > 0) {
                currentTrackVerbose += " ";
              }
              // For a remote item the text becomes the listening_to sentence with the title, a
              // space, then the item's uri.
              currentTrackVerbose += currentAudioItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          currentTrackVerbose = describeItem(playlist.getCurrentItem());
        }
        if (currentTrackVerbose.length() == 0) {
          currentTrackVerbose = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
        }
        // A plain text ACTION_SEND intent, started directly without a chooser.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackVerbose);
        startActivity(emailIntent);
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service is bound and holds a playlist that isSamePlaylist matches with
   * ours; most control paths use it to decide between talking to the service and moving the local
   * cursor.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id carries the row position, which onContextItemSelected decodes; the ringtone entry also
   * needs telephony support.
   */
  @SuppressWarnings("deprecation")
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int rowPosition) {
    if (playlist != null && playlist.isValidIndex(rowPosition)) {
      AudioItem item = playlist.getItem(rowPosition);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        menu.add(6, rowPosition, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && canSetRingtone()) {
        menu.add(1, rowPosition, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, rowPosition, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, rowPosition, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, rowPosition, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The menu item id is the row position and the group id selects the action; id -1 and unknown
   * groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean consumed = true;

    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    switch (groupId) {
      case 1:
        // Settings-write access is obtained first; onActivityResult then continues to the storage
        // permission step with the same group and row.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          // Share falls back to a toast when there is no playlist or no item at the row, and
          // starts nothing.
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              String currentTrackVerbose = describeItem(selectedItem);
              if (currentTrackVerbose.length() == 0) {
                currentTrackVerbose = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackVerbose);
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

      case 11:  // Download and play
      {
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            // Can't cache an audio file that doesn't support it.
            if (!selectedItem.isRemote() || selectedItem.type.isLiveStream()) {
              break;
            }

            // Each PendingIntent gets its own request code from IdGenerator, so separate requests
            // are not merged into one PendingIntent by the platform.
            int eventRequestId = IdGenerator.next();

            // Queue up the play event, and let the cache service start it once the download is done.
            Playlist currentPlaylist = playlist;
            String currentTitle = selectedItem.title;
            // The play intent is built now but sent later by the cache service through a
            // PendingIntent after the download; it carries the track, playlist id, manager prefix,
            // title and a second PendingIntent wrapping a load request for this screen's playlist
            // file.
            Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239661_PlaylistManager.getActionPrefix());
            if (currentTitle != null && !currentTitle.isEmpty()) {
              playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", currentTitle);
            }
            Intent checkLoadIntent = Audio239661_PlaylistManager.createLoadIntent(this, "Audio239661_playlist.json");
            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), checkLoadIntent, 0));
            PendingIntent eventIntent =
              PendingIntent.getService(this, eventRequestId, playIntent, 0);
            if (eventIntent != null) {
              // With the cache service bound the download starts directly; otherwise a DOWNLOAD
              // intent with AUTOPLAY true and the same PendingIntent starts the service.
              if (audioCacheService != null) {
                audioCacheService.startDownload(selectedItem.uri, false, true, eventIntent);
              } else {
                Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", selectedItem.uri);
                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", eventIntent);
                startService(downloadIntent);
              }
              eventName();
              getString(R.string.Audio239661_activity_title);
              Analytics.logEvent("Audio", "Play", Audio239661.class.getSimpleName());
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      break;

      case 12:  // Download
      {
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            // Can't cache an audio file that doesn't support it.
            if (!selectedItem.isRemote() || selectedItem.type.isLiveStream()) {
              break;
            }

            // Download-only path: the bound service is asked directly, or the service is started
            // with AUTOPLAY false.
            if (audioCacheService != null) {
              audioCacheService.requestDownload(selectedItem.uri);
            } else {
              Intent downloadIntent = new Intent(
                ("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD"), null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
      }
      break;

      case 13:  // Cancel
      {
        // Cancelling needs the bound cache service; without it nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
      }
      break;

      case 14:  // Play downloaded item.
      {
        playTrack(position);
        eventName();
        getString(R.string.Audio239661_activity_title);
        Analytics.logEvent("Audio", "Play", Audio239661.class.getSimpleName());
      }
      break;

      case 15:  // Start streaming item.
      {
        playTrack(position);
        eventName();
        getString(R.string.Audio239661_activity_title);
        Analytics.logEvent("Audio", "Play", Audio239661.class.getSimpleName());
      }
      break;

      case 16:  // Pause
      {
        // Pause and stop act only when the service plays this playlist and the chosen row is its
        // current track.
        if (audioService != null && playlist != null) {
          boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (isPlaying && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
              Audio239661.this, audioService.getClass());
            startService(pauseIntent);
          }
        }
      }
      break;

      case 17:  // Stop
      {
        if (audioService != null && playlist != null) {
          boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (isPlaying && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
      }
      break;

      case 18:  // Reset the playback position
      {
        // The current track is rewound and its stored progress cleared; any other row only has its
        // stored progress cleared, and only when the cache service is bound; the list is redrawn
        // only if something changed.
        if (audioService != null && playlist != null) {
          boolean handled = false;
          boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (isPlaying && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            handled = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
              handled = true;
            }
          }
          if (handled) {
            // Update title icon in list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
      break;

      case 19:  // Delete cache file
      {
        // Deletion goes to the bound cache service, or is sent as a DELETE intent when it is not
        // bound.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFile(selectedItem.uri);
            } else {
              Intent deleteIntent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", selectedItem.uri);
              startService(deleteIntent);
            }
          }
        }
      }
      break;

      case 6:   // Display Track Info
      {
        // Stores the item and shows dialog 3; onPrepareDialog for that dialog then starts the
        // fetch.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            selectedItem.type.isLiveStream();
            pendingItem = selectedItem;
            showDialog(3);
          }
        }
      }
      break;
      default:
        consumed = false;
        break;
    }

    if (!consumed) {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * The request code equals the group id so onRequestPermissionsResult knows which sound type to
   * set; when the permission is already granted the sound is set at once and the pending values
   * are cleared.
   */
  private void requestStoragePermission(int groupId, int position) {
    pendingGroup = groupId;
    pendingItemId = position;

    if (ContextCompat.checkSelfPermission(this,
      android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Show an explanation to the user, then request the permission again.
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio239661.this,
                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingGroup);
                break;
              default:
              // default falls into the negative case, so any button other than OK clears the
              // pending action.
              case DialogInterface.BUTTON_NEGATIVE:
                pendingGroup = -1;
                pendingItemId = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingGroup = -1;
            pendingItemId = -1;
          }
        });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
          groupId);
      }
    } else {
      switch (groupId) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingGroup = -1;
      pendingItemId = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; a back press
   * goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(onCancelListener);
    AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

  /**
   * Request codes 1 to 3 mirror the context menu groups; pending values are cleared after every
   * result, including codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingGroup = -1;
    pendingItemId = -1;
  }

  /**
   * OK opens the system screen for this app's write-settings permission with request code 50, and
   * onActivityResult checks the permission again on return.
   */
  private void requestWriteSettingsPermission(int group, int itemId) {
    pendingGroup = group;
    pendingItemId = itemId;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
            startActivityForResult(intent, 50);
            break;
          default:
          case DialogInterface.BUTTON_NEGATIVE:
            pendingGroup = -1;
            pendingItemId = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        pendingGroup = -1;
        pendingItemId = -1;
      }
    });
  }

  /**
   * Before API 23 (M) no runtime grant is needed, so it is always true there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * resultCode is not consulted; the permission itself is rechecked, and a pending group and row
   * continue to the storage step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if (pendingGroup != -1 && pendingItemId != -1) {
            requestStoragePermission(pendingGroup, pendingItemId);
          }
        } else {
          pendingGroup = -1;
          pendingItemId = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * PHONE_TYPE_NONE means no telephony, and a missing telephony manager is treated as capable.
   */
  private boolean canSetRingtone() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks storage, playlist, row and stream type, then sends the item, folder and type to
   * SetRingtoneService; each failed check shows its own toast instead.
   */
  private void setRingtone(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          // Live streams can't be used as a ringtone.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only TYPE_RINGTONE needs telephony: a device without it can still set a notification
          // or alarm sound but gets the Wi-Fi toast for a ringtone.
          if (canSetRingtone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws IllegalArgumentException for any type other than the three RingtoneManager constants,
   * which are the only ones passed here.
   */
  private String ringtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Title "T" with artist "A" and year "Y" gives "T (A, Y)", and with album "B" too it gives "T
   * (A, B, Y)"; a remote item gets a space and its uri appended; with no title the uri alone is
   * used; the result is always wrapped in listening_to.
   */
  private String describeItem(AudioItem item) {
    String result = "";
    if (item != null) {
      String shareMessage = item.title;
      if (shareMessage != null && shareMessage.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          shareMessage += " (";
          if (hasArtist) {
            shareMessage += artist;
            if (hasAlbum) {
              shareMessage += ", " + album;
            }
            if (hasYear) {
              shareMessage += ", " + year;
            }
          } else if (hasAlbum) {
            shareMessage += album;
            if (hasYear) {
              shareMessage += ", " + year;
            }
          } else if (hasYear) {
            shareMessage += year;
          }
          shareMessage += ")";
        }
        if (item.isRemote()) {
          if (shareMessage.length() > 0) {
            shareMessage += " ";
          }
          shareMessage += item.uri;
        }
        result = shareMessage;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          result = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, result);
  }

  /**
   * Clears the task and pending item at once, then posts the dialog work to the handler: removes
   * the progress dialog, fills the info fields and shows dialog 2.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // removeDialog discards the progress dialog instead of just hiding it, so the next
          // showDialog(3) creates a fresh one.
          Audio239661.this.removeDialog(3);
          String newLine = System.getProperty("line.separator");
          // The info object is compared by identity with ShoutcastInfo.empty(); a non-empty song
          // title is added after a blank line under the track title.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String stationName = shoutcastInfo.getSongTitle();
            if (stationName.length() > 0) {
              trackInfoTitle = item.title + newLine + newLine + stationName;
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status selects the online string; the listener counts and bitrate follow,
            // one per line.
            trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always cleared here, so those sections stay hidden in the
          // dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          boolean valid = isNewHtml(item.uri);
          if (valid) {
            Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  /**
   * A null uri is never new, and a uri equal to lastBadHtml is not new either.
   */
  private boolean isNewHtml(String sevenHtmlUrl) {
    return sevenHtmlUrl != null && !sevenHtmlUrl.equals(lastBadHtml);
  }

  /**
   * Dialog 2 is the track info alert and dialog 3 the progress dialog; once created they are
   * reused through onPrepareDialog until removeDialog discards them.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected android.app.Dialog onCreateDialog(int id) {

    Dialog dialog;

    switch (id) {
      case 2: {
        final AlertDialog.Builder trackInfoBuilder;
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        trackInfoBuilder = new AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
          // OK and cancel both clear showingTrackInfo, so a closed dialog is not restored after
          // recreation.
          public void onClick(DialogInterface finishedDialog, int buttonIndex) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface finishedDialog) {
            showingTrackInfo = false;
          }
        });
        dialog = trackInfoBuilder.create();
      }
      break;

      case 3: {
        ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
        gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
        gettingTrackInfoDialog.setIndeterminate(true);
        // Cancelling stops a running task and removes the dialog; with no task there is nothing to
        // stop.
        gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = gettingTrackInfoDialog;
      }
      break;

      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  /**
   * For dialog 2 each section, made of heading, divider line and text, is shown only when its text
   * is non-empty; for dialog 3 every prepare starts a new fetch for pendingItem.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or missing title shows the track_has_no_title text instead.
          if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
            titleText.setText(getString(R.string.track_has_no_title));
          } else {
            titleText.setText(trackInfoTitle);
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

            // Restore the previous scroll position.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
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
      }
    } else if (id == 3) {
      if (pendingItem != null) {
        final AudioItem item = pendingItem;

        // Live streams fetch metadata from their uri unless it matches the last bad one, in which
        // case empty info is shown at once.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            final MetadataTask.LoadListener internetInLoader = new Audio239661_DownloadTrackInfoListener(this, item);
            trackInfoTask = new MetadataTask(internetInLoader);
            trackInfoTask.execute(item.uri);
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          pendingItem = item;
          final MetadataListener assetInLoader = new Audio239661_MetadataTrackInfoListener(this, item);
          // Asset paths get the playlist folder as prefix: folder "audio" and uri "a.mp3" open
          // "audio/a.mp3"; an empty or null folder leaves the uri as it is.
          if (item.isAsset()) {
            AssetInfoTask assetInfoTask;
            trackInfoTask = assetInfoTask = new AssetInfoTask(assetInLoader);
            try {
              String filePath = item.uri;
              String destinationFolder = playlist != null ? playlist.folder : null;
              if (destinationFolder != null && !"".equals(destinationFolder)) {
                filePath = destinationFolder + "/" + filePath;
              }
              AssetFileDescriptor afd = getAssets().openFd(filePath);
              assetInfoTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio239661_TrackInfoErrorRunnable(this, item));
              }
            }
          } else {
            FileInfoLoader fileInfoLoader;
            // Items that are not assets are read with FileInfoLoader straight from their uri.
            trackInfoTask = fileInfoLoader = new FileInfoLoader(assetInLoader);
            fileInfoLoader.execute(item.uri);
          }
        }
      } else {
        // With no pending item an error runnable is posted and the failure is logged.
        if (handler != null) {
          handler.post(new Audio239661_UnableToGetInfoRunnable(this));
        }
        Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }


  /**
   * Set from the default display in onCreate.
   */
  private int rotation = -1;

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected void onUserLeaveHint() {
  }

  //-----------------
  // UI Button Events
  //-----------------

  @Override
  public void onClick(View view) {
    // Play sends the playlist's current index, or 0 with no playlist; previous and next go to the
    // service when it plays this playlist, and otherwise only move the local cursor and redraw the
    // list.
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
        startService(intent);
        eventName();
        getString(R.string.Audio239661_activity_title);
        Analytics.logEvent("Audio", "Play", Audio239661.class.getSimpleName());
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
      // mode.
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = loadRepeatMode();
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

  /**
   * Expands the refresh item's action view while loading; with no menu item yet the request is
   * stored for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * The deferred flag is cleared even when there is no menu item, so a finished load is not
   * animated later.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Reposts itself every 1000 ms only while the service is playing; a position of -1, as streams
   * report, shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormat.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Looks the seek bar up again on each call; without a service playing this playlist everything
   * resets to the no-track state, otherwise bar range, title, times, seek listener and buttons
   * come from the service.
   */
  private void updatePlaybackControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlaybackButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTrackTime();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The now-playing text replaces the title only when no title is set or it shows
          // no_track, so an error or status text stays.
          if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // For streams, there is no progress or duration.
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormat.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTime(TimeFormat.format(totalTime));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on each call; only user drags seek, and only while this
        // playlist is the one playing.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(SeekBar v, int value, boolean fromTouch) {
            if (fromTouch) {
              if (audioService != null) {
                if (isPlayingPlaylist()) {
                  audioService.seekTo(value);
                }
                setCurrentTime(TimeFormat.format(value));
              }
            }
          }

          public void onStartTrackingTouch(SeekBar v) {
          }

          public void onStopTrackingTouch(SeekBar v) {
          }
        });

        boolean playing = audioService.isPlaying();
        setPlaybackButtons(playing);
      }
    }
  }

  // Hands a newly loaded playlist to the audio service, keeping the track it is on.
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // When the service holds a different playlist instance that is not the same playlist, nothing
    // is handed over; otherwise the playing track's index and state are copied into the loaded
    // playlist before it goes to the service.
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          AudioItem item;
          // The service's own index is kept while it still points at the playing item; otherwise
          // the item is searched for in the loaded playlist, by item first and then by uri; for
          // example a track moved from row 2 to row 5 is found at 5.
          int indexToStartPlaying = servicePlaylist.getCurrentIndex();
          if (indexToStartPlaying == -1 || !AudioItem.areSame(servicePlaylist.getItem(indexToStartPlaying), audioService.getCurrentItem())) {
            item = audioService.getCurrentItem();
            if (item != null) {
              indexToStartPlaying = loadedPlaylist.indexOf(item);
              if (indexToStartPlaying == -1) {
                indexToStartPlaying = loadedPlaylist.indexOfUri(item.uri);
              }
            } else {
              indexToStartPlaying = -1;
            }
          }
          // If the track is playable, use it.
          if (loadedPlaylist.isValidIndex(indexToStartPlaying)) {
            loadedPlaylist.setCurrentIndex(indexToStartPlaying);
          }
        }
        loadedPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
   * receiver expand from resources instead.
   */
  private void loadPlaylist(long maxStalenessMilliseconds) {
    Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.action.LOAD", null, this, Audio239661_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239661_playlist.json");
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStalenessMilliseconds);

    startService(intent);
  }

  /**
   * The playlist is placed in the manager's static slot first and then the SAVE request is sent
   * for the same file name used by load and expand.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239661.PlaylistManager.action.SAVE", null, this, Audio239661_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239661_playlist.json");
    Audio239661_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Pause shows only when playing is true and the service plays this playlist; in every other case
   * play shows, for example when the service is playing a different playlist.
   */
  private void setPlaybackButtons(boolean playing) {
    boolean playingPlaylist = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and only applies primaryColor; every other mode resets the
   * drawable and applies secondaryColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with primaryColor
   * and OFF with secondaryColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      switch (repeatMode) {
        case OFF:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Empty or null text shows nothing; otherwise the single shared toast gets the new text and is
   * shown again.
   */
  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  private void setTotalTime(String timeString) {
    if (timeTotal == null) {
      timeTotal = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotal != null) {
      timeTotal.setText(timeString);
    }
  }

  private void setCurrentTime(String timeString) {
    if (timeCurrent == null) {
      timeCurrent = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrent != null) {
      timeCurrent.setText(timeString);
    }
  }

  /**
   * statusText is recorded even when the title view cannot be found, so the text is still saved
   * with the instance state.
   */
  private void setTrackTitle(String titleString) {
    statusText = titleString;
    if (trackTitle == null) {
      trackTitle = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitle != null) {
      trackTitle.setText(titleString);
    }
  }

  /**
   * Does nothing when the label was never looked up; otherwise it stops the blink and leaves the
   * label visible.
   */
  private void resetTrackTime() {
    if (blinkTimer != null && timeCurrent != null) {
      blinkTimer.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reconciles the cache service's records for each playlist track with the files on disk and the
   * current playback state, off the main thread; the activity field must be set before execute.
   */
  final class PlaylistCacheSyncTask extends AsyncTask<java.lang.Object, java.lang.Object, java.lang.Object> {
    Audio239661 activity;

    @Override
    protected java.lang.Object doInBackground(java.lang.Object[] params) {
      boolean dataChanged = false;

      // Nothing is checked unless both the playlist and the cache service are available.
      if (activity.playlist == null || activity.audioCacheService == null) {
        if (activity.playlist != null) { // We have a playlist, but no cache service
          AudioCacheService tempCacheService = activity.audioCacheService;
        }
      } else {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, an empty item is used instead, so the comparisons
          // below have a non-null item.
          AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = activity.playlist.size();
          String trackUrl;
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              trackUrl = item.uri;
              boolean playing = item.isSameAs(playingItem);
              // Only entries the cache service reports as ready are examined.
              if (activity.audioCacheService.isReady(trackUrl)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                // A downloaded flag without a file is cleared; because fileExists also needs
                // caching enabled, turning caching off clears the flag on every downloaded item.
                if (cacheItem.downloaded) {
                  boolean fileExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                  if (!fileExists) {
                    dataChanged = true;
                    activity.audioCacheService.setDownloaded(trackUrl, false);
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  dataChanged = true;
                  boolean fileExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                  if (fileExists) {
                    activity.audioCacheService.setDownloaded(trackUrl, true);
                  } else {
                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                  }
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items start downloading only with auto-download on, and only for remote
                // tracks that are not live streams.
                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    activity.audioCacheService.requestDownload(item.uri);
                  }
                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                  // If we're not playing the list, or this isn't the item being played . . .
                  if (!(playingPlaylist && playing)) {
                    dataChanged = true;
                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                  }
                }
              }

              // The item now playing from this playlist gets STREAMING or PLAYING, or PAUSED when
              // the service is paused.
              if (playingPlaylist && playing) {
                if (activity.audioService.isPlaying()) {
                  dataChanged = true;
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  dataChanged = true;
                  activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                }
              }
            }
          }
        } else {
          // Without the audio service only the downloaded flags are reconciled; continue skips
          // rows that needed no change, so dataChanged is set only by actual updates.
          int playlistSize = activity.playlist.size();
          String trackUrl;
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              trackUrl = item.uri;
              if (activity.audioCacheService.isReady(trackUrl)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                if (cacheItem.downloaded) {
                  boolean fileExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                  if (fileExists) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(trackUrl, false);
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                  if (fileExists) {
                    activity.audioCacheService.setDownloaded(trackUrl, true);
                  } else {
                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }
                dataChanged = true;
              }
            }
          }
        }
      }

      return new Boolean(dataChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * The list is redrawn only when the task was not cancelled and some record changed.
     */
    @Override
    protected final void onPostExecute(java.lang.Object result) {
      boolean dataChanged = (Boolean) result;

      if (!isCancelled() && dataChanged) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
