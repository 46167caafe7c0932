/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, shuffle and repeat commands to a bound AudioService as intents,
 * while a second bound AudioCacheService handles per-track downloads and saved progress. Loading,
 * saving and expanding the playlist run in Audio41021_PlaylistManager through startService, and
 * the results come back as local broadcasts that swap in the new playlist and sync it with the
 * player. Services and receivers are attached in onStart and released in onStop, so every callback
 * that reads audioService or audioCacheService must allow for null. Context menu actions also set
 * ringtones after a two-step permission flow, and they open a track info dialog that is filled by
 * background metadata tasks.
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

import com.dalvitix.dev16.greekaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the player buttons and the adapter's item-click and
 * context-menu listener, so every user action on the list or the controls ends up in one of its
 * methods.
 */
public class Audio41021 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @SuppressWarnings("unused")
    private static boolean enabled = true;
    /**
     * Shared by every instance. isActivityEnabled asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Passed to TrackNames.getName to build a fallback share text when neither the player nor the
     * playlist gives one.
     */
    int currentTrackIndex = -1;
    /**
     * Together with pendingItemId, this holds a context menu request across the permission dialogs
     * and the system settings screen. pendingType is RINGTONE_TYPE, NOTIFICATION_TYPE or
     * ALARM_TYPE, and -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the track whose ringtone, notification or alarm request is waiting for
     * permissions. It is reset to -1 together with pendingType.
     */
    private int pendingItemId = -1;

    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist shown in the list. It is replaced when PlaylistManagerReceiver gets a loaded or
     * expanded playlist, and it is switched to the service's own instance when both hold the same
     * playlist.
     */
    private Playlist currentPlaylist;
    private int controlsColor;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    private String statusText;
    /**
     * Tints the play, pause, previous and next buttons and any active shuffle or repeat indicator.
     * applyToolbarTheme overwrites it during onCreate.
     */
    private int primaryColor = -536870913;
    /**
     * Tints the shuffle and repeat indicators while they are inactive. applyToolbarTheme derives
     * it from primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and unbinding or disconnection.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart uses it to
     * avoid binding twice, and onStop uses it to unbind a connection that is still pending.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareInContext = true;
    private boolean shareInMenu = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * This field and the trackInfo strings below are the text the track info dialog shows. They
     * are written to the instance state so the dialog can be rebuilt with the same content after a
     * configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The metadata task currently filling the track info dialog. The progress dialog's cancel
     * listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. A non-null value is saved in the instance state, and
     * onCreate then treats the fetch as still running.
     */
    AudioItem trackItem;
    /**
     * Compared with an item's uri in isNewTrackInfo. Being volatile, a write from another thread
     * is seen by the UI thread.
     */
    volatile String lastBadHtml;

    private CacheSyncTask syncTask;
    private TrackInfoTask trackInfoLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog is up. The dialog's OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * When set and no AutoPlayTrack index is pending, the first track is played once both the
     * playlist and the service are ready. Each autoplay path clears it.
     */
    private boolean playFirstTrack;
    private boolean playlistExpandable;
    /**
     * Records a refresh-progress request made before the options menu existed. onCreateOptionsMenu
     * starts the progress once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. Otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Holds the visibility the blink runnable applies next. It flips on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread. Background metadata
     * callbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by whichever of refreshPlaylistView and onServiceConnected first finds both a playlist
     * and a service, and is then reset to -1.
     */
    private int pendingPlayTrackAfterLoad = -1;

    @Override
    protected final boolean isActivityEnabled() {
        // Delegates to the shared helper with the fixed key "none".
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
        return getString(R.string.Audio41021_activity_title);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "audio_event", since "Audio".toLowerCase() gives "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41021_activity_title);

        // With the inflated id set to NO_ID, the inflated root keeps the id from its own layout
        // instead of taking the stub's id. The stub is only hidden if inflation yields nothing.
        ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlViewStub != null) {
            controlViewStub.setLayoutResource(R.layout.music_controls);
            controlViewStub.setInflatedId(View.NO_ID);
            View detail = controlViewStub.inflate();
            if (detail == null) {
                controlViewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility. The other buttons only need a click listener.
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
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must provide the recycler. Later code calls recyclerView.getAdapter() without
        // checking it for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfoTask = false;
        // Restores the track info text, the saved status title, and the refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info fetch was running when the state was saved. This
            // later forces a fresh playlist load.
            trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackItem != null) {
                restoringTrackInfoTask = true;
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
                // Puts the saved title back right away, so the controls do not flash the no-track
                // text while the service binds.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // With the default of -1, a normal launch plays nothing automatically.
            pendingPlayTrackAfterLoad = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;
        // This branch runs only when the manager is idle. Otherwise a load or expansion is already
        // running, and its broadcast will deliver the playlist.
        if (!Audio41021_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41021_track_types,
                    R.array.Audio41021_track_files);
            // An expandable playlist is loaded asynchronously from its JSON file. The result
            // arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second of these
            // triggers an expansion.
            if (playlistExpandable) {
                // Load the saved playlist (24 hour max age)
                long maxAgeMsecs = 24 * 60 * 60 * 1000;
                // An age of 0 is passed instead of 24 × 60 × 60 × 1000 = 86,400,000 ms whenever a
                // track info dialog is involved.
                if (showingTrackInfo || restoringTrackInfoTask) {
                    // Fresh load while track info is shown or being fetched
                    maxAgeMsecs = 0;
                }
                // Keeps the refresh item in the menu, so the user can force a fresh expansion.
                needRefresh = true;
                loadPlaylist(maxAgeMsecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41021/playlist_351623_214224_41021";
                expander = expander.addTracks(this, R.array.Audio41021_track_files, R.array.Audio41021_track_titles,
                        R.array.Audio41021_track_descriptions, R.array.Audio41021_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // A built playlist needs no manager round trip, so the list is filled right here.
                currentPlaylist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still worked out so the
            // menu shows the refresh item. After a restore, the saved flag is used instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41021_track_types,
                        R.array.Audio41021_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion started before a recreation still shows progress in the new instance.
            if (Audio41021_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Runs after the controls are inflated, so the lookups in applyToolbarTheme find the views
        // to tint.
        applyToolbarTheme(-1);
    }

    /**
     * Applies the toolbar colors to the player controls.
     * @param selectedColor the color for the controls, or -1 to take it from the toolbar theme
     */
    private void applyToolbarTheme(int selectedColor) {
        // -1 means "take the color from the toolbar theme". Since -1 is also the int for opaque
        // white, passing white takes the theme path too.
        if (selectedColor == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme attribute is not set. primaryColor then keeps its
            // previous value.
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = selectedColor;
        }
        // The secondary color starts equal to the primary one and is replaced only when the
        // toolbar theme can derive a secondary shade from it.
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in their inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch them to primaryColor when the mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int controlsColor, int toolbarColor) {
        // A controlsColor of -1 leaves the controls background alone, but the toolbar colors are
        // still applied.
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null){
                controls.setBackgroundColor(this.controlsColor);
            }
        }

        applyToolbarTheme(toolbarColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start. Both services are bound together, and the bind intent
        // tells the audio service to use player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if onStop cleared it, so repeated onStart calls do not
        // register it twice. Local broadcasts stay inside the app's process.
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
        // Listens for the playlist manager's load, miss, save, expand and error results.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Called before the service connects, so the controls first show the disabled, no-track
        // state. onServiceConnected then repaints them.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning from the background, an expandable playlist is reloaded according to the
        // manager's stored status: EXPANDED expands again, and SAVED reloads a file up to
        // 86,400,000 ms (24 hours) old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio41021_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // max age 24 hours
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
        // Saves the scroll position and the playback state on every pause, so refreshPlaylistView
        // can restore the list position later.
        savePlaybackPrefs();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist on stop, unless the manager is already saving or expanding. In that
        // case the manager writes the file itself.
        if (playlistExpandable && !Audio41021_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Media Player
        if (serviceBound || bindRequested) {
            unbindService(playServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Ringtones
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Playlist manager
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again on the next start. Clearing trackTitleView also lets
        // updatePlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view, so no progress is left spinning while the screen is
        // hidden.
        stopRefresh();
    }


    @Override
    protected void onDestroy() {
        // Cancels a running metadata task so its callback does not post dialog work to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackItem = null;
        audioService = null;
        stopBlink();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress. onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackItem != null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is showing. Otherwise the
        // last stored value is kept.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a full rebuild of the playlist in the manager service. A playlist without tracks,
     * carrying the path, id and stored modes, is handed over first through setCurrentPlaylist. The
     * track resource arrays go as extras, and the manager is asked to save the result. Progress
     * runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41021_PlaylistManager.class);
        // Build a new playlist with the user's shuffle and repeat mode preferences
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41021/playlist_351623_214224_41021";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio41021_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41021_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41021_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41021_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41021_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41021_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    @SuppressWarnings("unchecked")
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, currentPlaylist, R.layout.audio_list_row_audio41021));
        } else {
            // Adjust the list view for the new/updated playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Restore list's previous scroll position in list (if available)
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // The index comes from the activity's own preferences, written by savePlaybackPrefs. It
        // defaults to the top of the list.
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play a particular track
        if (currentPlaylist == null || audioService == null) {
            return;
        }
        boolean playingPlaylist;
        // The pending track is played only if the player is stopped, or paused on another
        // playlist, so a paused track of this playlist is not restarted. For example, with
        // AutoPlayTrack 3 and the player paused on this playlist, nothing plays, but the pending
        // index is still reset to -1.
        if (pendingPlayTrackAfterLoad >= 0) {
            playingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || ((audioService.isPaused() && !playingPlaylist))) {
                playTrack(pendingPlayTrackAfterLoad);
            }
            pendingPlayTrackAfterLoad = -1;
        } else if (!playFirstTrack) {
            return;
        } else {
            // Play the first track in the list
            playingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                playTrack(0);
            }
        }
        // Cleared here so that a later refresh of the same playlist does not start the first track
        // again.
        playFirstTrack = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) { return; }
        playTrack(position);
        getEventName();
        getString(R.string.Audio41021_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41021");
    }

    /**
     * Moves the playlist cursor to offset, then uses the adapter item only as a check that the
     * track exists. The playlist is handed to the service, and the service is started with the
     * index as an extra. If the service was unbound meanwhile, it is bound again with the same
     * intent. Otherwise the controls are refreshed at once.
     */
    private void playTrack(int offset) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(offset);
        }
        AudioItem track;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(offset);
        } else {
            track = null;
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            // Starts the chosen track from its beginning, and turns off the service's autoplay
            // flag before the explicit play command.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", offset);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    //
    // Save stuff (shuffle mode, repeat mode, current offset, etc)
    //
    private SharedPreferences preferences() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the shown playlist, the indicator
     * icon and the stored preference. It then shows an optional toast. commit writes
     * synchronously, so a following getRepeatMode already reads the new value.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = preferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Applies a shuffle mode to the shown playlist, reshuffling it when the mode is SHUFFLE. The
     * service's playlist gets the mode too, but it is shuffled only when it is a different object
     * from the shown one, so a shared playlist is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist currentSessionPlaylist = null;
        if (audioService != null) {
            currentSessionPlaylist = audioService.getPlaylist();
        }
        if (currentSessionPlaylist != null) {
            currentSessionPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean isCurrentPlaylist = currentPlaylist != null
                        && currentSessionPlaylist.equals(currentPlaylist);
                if (!isCurrentPlaylist) {
                    currentSessionPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = preferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * The stored name defaults to SEQUENTIAL. valueOf throws IllegalArgumentException for a name
     * that matches no constant. The fallbacks to the playlist or the service apply only when no
     * preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = preferences();
        if (settings != null) {
            String shuffleModeName = settings.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The same lookup as getShuffleMode, for repeat. The default is OFF, and an unknown stored
     * name makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = preferences();
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void savePlaybackPrefs() {
        if (layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row fits
        // fully. That case is stored as 0, the top.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Remember the current list view index so we can restore it on entry
                editor.putInt("listIndex", listIndex);
                // Remember the player's state
                if (currentPlaylist != null) {
                    // The state name and the cursor are stored alongside the scroll index, in the
                    // same commit.
                    editor.putString("playerState", currentPlaylist.playbackState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    //
    // Options menu
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing from the menu is enabled, the share item is always shown as an action with
        // its icon. Otherwise it is removed from the menu.
        if (shareInMenu) {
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
        // The refresh item is kept only for expandable playlists. Its reference lets startRefresh
        // and stopRefresh expand and collapse it, and a progress request made earlier is started
        // now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The final result comes from the base class's createOptionsMenu, which is given the same
        // inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle menu item
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Update repeat menu item
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // OFF, and any mode not listed, keeps the default choice repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This always reports that there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before the rebuild, so refreshPlaylistView can restore
            // it after the expanded playlist arrives.
            case R.id.refresh:
                handled = true;
                savePlaybackPrefs();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audio41021_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41021");
                Analytics.logAction("Audio", "Refresh", null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Each repeat item changes the mode only when a playlist exists. Without one, the item
            // falls through to the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            // The share text is built from the player's now-playing text, plus the uri when the
            // current item is remote. Without a player track, describeTrack of the playlist's
            // current item is used, and TrackNames is the last fallback. For example, a remote
            // item gives the listening_to text followed by a space and its uri.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as if it were a title.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text += getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (currentPlaylist != null
                        && currentPlaylist.getCurrentIndex() != -1) {
                    text += describeTrack(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String trackTitle = TrackNames.getName(this, currentTrackIndex);
                    text += getString(R.string.listening_to, trackTitle);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Stopping goes through a service intent, not a direct call, like the other transport
            // actions.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist by isSamePlaylist. Most UI updates and skip routing depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    //
    // Context menu
    //
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Only items that exist get the track info entry and a title header. A null item
                // gets the generic title.
                menu.add(GROUP_TRACK_INFO, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry also needs a device that reports a phone radio. Notification
                // and alarm sounds do not.
                if (hasPhone()) {
                    menu.add(RINGTONE_TYPE, position,
                            0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_TYPE, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_TYPE, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContext) {
                menu.add(TYPE_SHARE, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids of the context menu entries. onContextItemSelected switches on them and reads the
     * playlist position from the item id.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 3;
    private static final int TYPE_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no position, so it goes straight to the superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs two permissions in turn: WRITE_SETTINGS first, granted on
                // a system screen on API 23 and later, and then external storage. The type and
                // position travel through pendingType and pendingItemId.
                case RINGTONE_TYPE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_TYPE, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE, itemId);
                        }
                    }
                    break;
                case NOTIFICATION_TYPE:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_TYPE, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_TYPE, itemId);
                        }
                    }
                    break;
                case ALARM_TYPE:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_TYPE, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_TYPE, itemId);
                        }
                    }
                    break;
                case TYPE_SHARE:
                    // Sharing a single item uses describeTrack of that item, not the player's
                    // now-playing text.
                    if (shareInContext) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    String trackTitle = TrackNames.getName(this, currentTrackIndex);
                                    text += getString(R.string.listening_to, trackTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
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
                // Deletion is called directly when the cache service is bound. Otherwise a DELETE
                // intent starts the service with the uri as an extra.
                case 19: // delete this track from the local cache
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                // Ask the cache service to delete the file
                                Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the item at the given position.
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio41021_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41021");
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio41021_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41021");
                    break;
                case 16: // pause
                    // Pause and stop act only when the item is the current track of the playlist
                    // the player holds. Otherwise the entry does nothing.
                    if (audioService != null && currentPlaylist != null) {
                        boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && currentPlaylist != null) {
                        boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the player's current track, the player seeks to 0 and the cached progress is
                // reset. For any other track, only the cached progress is reset, and only if the
                // cache service is bound. The list is redrawn only when something changed.
                case 18: { // seek to beginning
                    boolean playerUpdated = false;
                    if (audioService != null && currentPlaylist != null) {
                        boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                            }
                            playerUpdated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                                playerUpdated = true;
                            }
                        }
                        if (playerUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 13: // cancel the download of this item
                    // Cancelling needs a bound cache service. There is no intent fallback here.
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 12: // download this one track now
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        // Only remote tracks that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                // Ask the cache service to download the file
                                Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Downloads the item, then plays it. A PLAY intent for the audio service is
                // wrapped in a PendingIntent that the cache service fires after the download. It
                // carries the index, the playlist id, the manager's action prefix, the title, and
                // a second PendingIntent that reloads the playlist JSON in case the service lacks
                // it.
                case 11: // download this item, then play it
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // PendingIntents with equal intents and equal request codes are one
                            // and the same to the system. Taking each request code from
                            // IdGenerator.next() keeps these two intents apart.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", itemId);
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio41021_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio41021_PlaylistManager.createLoadIntent(this,
                                    "Audio41021_playlist.json");
                            serviceIntent.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode, serviceIntent, 0);
                            // getService can return null. In that case nothing is downloaded and
                            // an error toast is shown.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            audioItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    // Ask the cache service to download and then play the file
                                    Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio41021_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio41021");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_TRACK_INFO: // Show the Track Info dialog
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only the item is stored here. onPrepareDialog for
                            // DIALOG_GETTING_TRACK_INFO reads it and starts the fetch.
                            trackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group id listed above counts as handled, even when its action did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then either asks for storage permission or acts at once. When the
     * permission is missing, the type itself is the request code, so onRequestPermissionsResult
     * can map the result back. If the user declined before, a rationale dialog comes first.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        this.pendingType = requestCode;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain first if the user has previously denied the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the requestCode stored above, so it
                                // serves as the request code.
                                ActivityCompat.requestPermissions(Audio41021.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // External storage permission has been granted
            switch (requestCode) {
                case RINGTONE_TYPE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TYPE:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TYPE:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button value. Dismissing
     * the dialog with the back key goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onRequestListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onRequestListener).setNegativeButton(android.R.string.cancel, onRequestListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requestPermissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_TYPE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_TYPE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, requestPermissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the user, then opens the system screen where this package can be allowed to modify
     * system settings. The answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingType = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Before API 23 (M) the permission is granted at install time, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Runs when a metadata fetch finishes, so all dialog and field work is posted to the UI
     * handler. The task fields are cleared first, so a later cancel does not touch a finished
     * task. Artist, album and year are set to empty here, which hides those sections.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null, or the empty marker compared by reference, means there is no stream
                    // data. The dialog then shows the item title and no stream section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // A stream song title is added below the item title, after two line
                        // separators, giving for example the title, an empty line, and then the
                        // song.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                    + eol + eol
                                    + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder description = new StringBuilder();
                        int statusResId = R.string.metadata_status_offline;
                        // Any status other than 0 counts as online.
                        if (shoutcastInfo.status != 0) {
                            statusResId = R.string.metadata_status_online;
                        }
                        description.append(getString(statusResId))
                                .append(eol)
                                .append(getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate));
                        trackInfoShoutcast = description.toString();
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on isNewTrackInfo for the item's uri.
                    if (isNewTrackInfo(audioItem.uri)) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null uri, or for a uri equal to lastBadHtml. A live stream with such a uri skips
     * the network fetch and shows only its title.
     */
    private boolean isNewTrackInfo(String fileId7Html) {
        return fileId7Html != null && !fileId7Html.equals(lastBadHtml);
    }

    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and the dialog removed. Without a task,
                        // cancelling simply closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled if the dialog is being reshown after it was closed, or before its
            // view exists.
            if (!showingTrackInfo || trackInfoView == null) { return; }
            TextView titleTextView = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistTitle != null) {
                    artistTitle.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumTitle = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumTitle != null) {
                    albumTitle.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumTitle != null) {
                    albumTitle.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearTitle = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearTitle != null) {
                    yearTitle.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearTitle != null) {
                    yearTitle.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastTitle != null) {
                    shoutcastTitle.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastTitle != null) {
                    shoutcastTitle.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionTitle != null) {
                    descriptionTitle.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionTitle != null) {
                    descriptionTitle.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = trackItem;
            // Preparing the progress dialog without an item closes it again and a toast says the
            // track info could not be had. The close is posted, because removeDialog cannot run
            // inside prepare.
            if (audioItem == null) {
                Runnable cancelRunnable = new Audio41021_ErrorToastRunnable(this);
                if (handler != null) {
                    handler.post(cancelRunnable);
                }
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            } else {
                // Streams get their info from the stream server
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        trackItem = audioItem;
                        MetadataTask.LoadListener shoutcastCallback = new Audio41021_TrackLoadListener(this, audioItem);
                        MetadataTask downloader = new MetadataTask(shoutcastCallback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                    return;
                }
                trackItem = audioItem;
                // Files show the playlist's title and description with the artist, album and year
                // of their tags.
                MetadataListener callback = new Audio41021_TrackMetadataListener(this, audioItem);
                // Asset tracks are read from the app's assets, the others from their uri
                if (audioItem.isAsset()) {
                    // Assets are opened through an AssetFileDescriptor handed to the task. The
                    // file list and playlist folder are resolved here.
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String trackUri = audioItem.uri;
                        String playlistFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String assetFile = trackUri;
                        // A non-empty playlist folder is prefixed. For example, folder "tracks"
                        // with uri "a.mp3" opens "tracks/a.mp3".
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            assetFile = playlistFolder + "/" + trackUri;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the package.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackItem = null;
                        // The dialog is replaced with the track's own title and description on
                        // the next handler turn.
                        if (handler != null) {
                            handler.post(new Audio41021_TrackInfoFallback(this, audioItem));
                        }
                    }
                } else {
                    // Tracks that are not assets are read from their uri by FileInfoLoader.
                    FileInfoLoader task = new FileInfoLoader(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // WRITE_SETTINGS granted; continue with the storage permission
                if (pendingType != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @return true unless the device reports that it has no phone radio
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks the conditions in order: external storage mounted, a playlist, a valid item, not a
     * live stream, and a phone for the ringtone type. Each failure shows its own toast. On
     * success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int offset, int ringtoneMode) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(offset)) {
                    audioItem = currentPlaylist.getItem(offset);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeLabel(ringtoneMode)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhone() || ringtoneMode != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneMode);
                            startService(intent);
                        } else {
                            // Cannot set a ringtone on a device without a phone
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeLabel(ringtoneMode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Callers in this class pass only the three
     * supported types. Any other value throws IllegalArgumentException.
     */
    private String typeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Builds the share line. The title is followed by album, artist and year in brackets, skipping
     * empty ones, and then the uri for remote items. For example, title "Psalm", album "A", no
     * artist and year "2000" give "Psalm (A, 2000)". Without a title only the uri is used, and the
     * result always goes into the listening_to text.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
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
                text += title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text += audioItem.uri;
                }
            }
        }
        return (getString(R.string.listening_to, text));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play restarts the playlist's current track from position 0, and track 0 is used when
            // there is no playlist. The playlist is handed to the service first, so the index
            // refers to it.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int offset = 0;
                if (currentPlaylist != null) {
                    offset = currentPlaylist.getCurrentIndex();
                }
                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", offset);
                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getString(R.string.Audio41021_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41021");
            }
        } else
        if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else
        if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else
        if (viewId == R.id.prev) {
            // If the player holds this playlist, the service moves to the previous track.
            // Otherwise only the playlist cursor moves, and the list is redrawn to show it, with
            // nothing played.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else
        if (viewId == R.id.next) {
            // Mirrors previous: the service skips when it holds this playlist. Otherwise the
            // cursor advances as a manual move without playing.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else
        if (viewId == R.id.indicator_shuffle) {
            // The button toggles between the two modes, and any mode other than SEQUENTIAL turns
            // shuffle off.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else
        if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming the new mode.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which get() can return as null. The
            // steps that need the service check for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // A paused track of this playlist starts the time blink right away, so it blinks
                // even before a state broadcast arrives.
                if (isPlayingPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Sync the player's state
            if (currentPlaylist != null && audioService != null) {
                Playlist sessionPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given ours. If it already holds
                // the same playlist, the activity adopts the service's instance, so cursor and
                // state are shared and the adapter is pointed at it.
                if (sessionPlaylist == null || sessionPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(sessionPlaylist)) {
                    currentPlaylist = sessionPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sessionPlaylist);
                    }
                }
                // Same rule as in refreshPlaylistView: the pending track plays only if the player
                // is stopped or paused on another playlist. Otherwise, a pending playFirstTrack
                // plays track 0.
                if (pendingPlayTrackAfterLoad >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(pendingPlayTrackAfterLoad);
                    }
                    pendingPlayTrackAfterLoad = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // The icons are refreshed after binding, because the mode lookups can fall back to the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The cache file is selected before the per-playlist file is loaded and merged
                // into it.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio41021_cache.dat");
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the time label from the player. It posts itself again after 1000 ms
     * only while the player is playing, so the updates stop on pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Before the menu exists, the request is only recorded. onCreateOptionsMenu starts the
     * progress when it finds the flag set.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Repaints the controls from the player. If there is no service, or the service holds another
     * playlist, everything resets to the disabled no-track state. Otherwise the seek bar gets the
     * track's duration as its range, and the position, times and buttons follow the player. The
     * seek listener seeks only on user drags while this playlist is playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // Restore seekbar progress
                seekBar.setMax(audioService.getDuration());
                // Restore track title text
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTimeTotal(TimeFormat.format(duration));
                } else {
                    setTimeTotal("0:00");
                }
                // Starts the once-a-second progress updates if the player is already playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to read the playlist JSON, accepting a file up to maxAgeMillis old. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.action.LOAD", null,
                this, Audio41021_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41021_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.action.SAVE", null,
                this, Audio41021_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41021_playlist.json");
        // The playlist goes to the manager through its static setter before the service is
        // started, so the save request has something to write.
        Audio41021_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. Pause shows only while the player is playing
        // this playlist.
        boolean isPlayingTracked = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingTracked) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingTracked) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // In SHUFFLE mode the current drawable is kept and only tinted with the primary color.
            // The other modes set the plain shuffle icon in the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
            // primaryColor. OFF shows the plain icon in secondaryColor.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        // One toast is reused, so quick taps on the mode buttons replace its text instead of
        // queueing several toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText always mirrors the shown title. It is saved on rotation and compared with the
        // no-track text by the receivers.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlink() {
        // Stopping the blink forces the label visible again, so it is never left hidden mid-blink.
        if (blinkTimer == null || timeCurrentView == null) {
            return;
        }
        blinkTimer.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name. The file path comes from the service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Points the service at the given playlist, keeping the track it is currently playing
    private void syncServicePlaylist(Playlist playlist) {
        // When the service holds a different instance of the same playlist, its current track is
        // looked up in the new playlist, first by item and then by uri. That index becomes the new
        // cursor. A service holding an unrelated playlist is left alone.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // being played.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // Carrying the player state over lets the new instance report the same playback
                // state as the service.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the shown
     * one, takes the stored modes, is synced with the player and shown. A missing saved playlist
     * triggers an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before currentPlaylist is replaced. It is false when there is
                // no service, or when the service holds some other playlist. It stays true when
                // the service has no playlist or the same one. Because && binds tighter than ||,
                // the test reads as "null service, or (a playlist that differs)".
                boolean serviceHasCurrentPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    serviceHasCurrentPlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41021_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Modes come from the preferences, not the file, so the user's latest choice
                    // wins over the saved one.
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the playlist back with the current modes.
                    savePlaylist();
                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()
                                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved playlist, the full expansion runs instead.
                startPlaylistExpand();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasCurrentPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    serviceHasCurrentPlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio41021_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceHasCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops after an expansion, even when the manager returned no playlist.
                stopRefresh();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41021.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name is parsed with valueOf. Only ERROR_EXPANDING has a UI
                    // effect, which is stopping the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls. It ignores every broadcast while the player holds
     * a different playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped resets the seek bar and the time, shows the play button, and
                        // blanks a real title. The no-track text is left as it is.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the new track's title, so the
                    // controls respond before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Playing:
                        // Playing repaints everything, which also restarts the once-a-second
                        // progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts the time blink. The next Preparing, Playing
                        // or Stopped broadcast stops the blink.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so the row state follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is absent.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.format(seekPosition));
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track placeholder. While the player is
                // stopped, incoming text blanks a real title instead of showing it.
                if (newText != null && newText.length() != 0) {
                    // Clear the title once playback has stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                // A player error message replaces the title line.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * doInBackground dereferences this field directly, so it has to be assigned before execute
         * is called.
         */
        Audio41021 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.currentPlaylist;
            boolean notifyDataSetChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With the cache disabled, no file counts as present, so every downloaded flag is
                // cleared.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadsAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another playlist, the empty item is compared with each
                    // track, so the checks below treat every track as not current.
                    AudioItem audioItem = (playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int last = activity.currentPlaylist.size();
                    notifyDataSetChanged = false;
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(audioItem);
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is missing loses the mark.
                                // A record in state DOWNLOADED without the flag gets the flag when
                                // the file exists, and is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        notifyDataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    notifyDataSetChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are requested only while automatic downloads are
                                // allowed, and only when remote and not live.
                                if (downloadsAllowed
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                    && !(playingThisPlaylist && isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    notifyDataSetChanged = true;
                                }
                            }
                            // The current track's record is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // it unchanged.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    notifyDataSetChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    notifyDataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled. The play state
                    // records are left as they are.
                    int last = activity.currentPlaylist.size();
                    notifyDataSetChanged = false;
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        notifyDataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    notifyDataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return notifyDataSetChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && result) {
                if (activity.recyclerView == null) { return; }
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
