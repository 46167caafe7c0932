/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks each track's download and play state. The playlist is
 * built straight from resource arrays, or, when Playlist.isExpandable says so, loaded, expanded
 * and saved by the Audio239652_PlaylistManager service, which answers with local broadcasts that
 * replace the playlist here and hand it on to the AudioService. onCreate builds the views and
 * starts loading, onStart binds both services and registers three local receivers, and onStop
 * saves, unbinds and unregisters them, so those calls must stay paired. Transport buttons, seek
 * bar and title follow the service's broadcasts only while it plays this activity's playlist.
 * Ringtone-type context actions pass through a write-settings screen and a storage permission
 * request, with the pending action kept in two fields across those round trips.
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

import com.dalvitix.dev16.greekaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev16.greekaudiobible.CacheItem.CacheState;
import com.dalvitix.dev16.greekaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev16.greekaudiobible.Playlist.LoadMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as the PlaylistAdapter's row-click and
 * context-menu listener, so taps on a row arrive at onItemClick and long presses at
 * onCreateItemContextMenu with the row position.
 */
public class Audio239652 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    
    /**
     * One helper is shared by every instance of this activity; isActivityEnabled delegates to it
     * with the fixed key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    @Override
    protected final boolean isActivityEnabled() { return helper.isEnabled(this, "none"); }
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239652_activity_title);
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Holds the controls background only after applyColors received a value other than -1; -1
     * leaves it untouched.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder in audioConnection; null before the first connection and after
     * onDestroy, so every playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; while null, download and delete actions fall back to
     * starting AudioCacheService with explicit intents instead of calling it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts only reach receivers registered through this manager; onStart registers and
     * onStop unregisters, so each receiver is live only between those two calls.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background sync cannot outlive the bound cache service
     * it reads.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track-info dialog content, inflated in onCreateDialog for dialog 2;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved on rotation and reapplied by onPrepareDialog after
     * layout; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, rendered by onPrepareDialog, and saved
     * and restored with the instance state so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being loaded while the progress dialog is up. It is saved as a
     * parcelable, and a non-null value after restore makes onCreate treat the info dialog as
     * active.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The loader currently fetching track info; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewInfoUrl: a live stream whose URL equals it skips the status fetch. volatile
     * makes a write from any thread visible to the main thread.
     */
    volatile String lastInvalidInfoUrl;

    /**
     * True when the track lists must be expanded by the playlist manager; it gates saving in
     * onStop, reloading in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next refreshTrackAdapter or service connection that finds a bound service
     * starts track 0, then clears the flag.
     */
    private boolean playFirstOnLoad;
    /**
     * Set when the activity is retained for a configuration change and cleared again on every
     * pause.
     */
    private boolean retainedForConfigChange;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Exists only when the options menu kept the refresh item, which happens only with
     * refreshNeeded set.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is created.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is offered; set whenever the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True from showing dialog 2 until it is confirmed or cancelled; saved so a recreated activity
     * knows the dialog was open.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoTask streamInfo;

    /**
     * Index passed to TrackNames.getName for the fallback share text when no title text could be
     * built.
     */
    int trackIndex = -1;
    /**
     * Pending ringtone request type and row, -1 when none. They carry the request across the
     * rationale dialog, the permission prompt and the write-settings screen, and every exit path
     * resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is reused so rapid toggles replace the shown text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Default tints until applyColors replaces them from the toolbar theme or a given color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true on connection; bindRequested turns true once bindService is called.
     * Either one makes onStop unbind both connections, and onStart binds only when both are false,
     * so two binds are never stacked.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which actions onCreateItemContextMenu offers and which
     * onContextItemSelected will carry out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Toggled on each blink tick to alternate the elapsed-time view between visible and invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so Runnables posted to
     * it touch views safely even when loaders call back from elsewhere.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track to start from the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed once a bound service and a playlist are both present.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239652_activity_title);

        // The controls come from a ViewStub; View.NO_ID leaves the inflated root with whatever id
        // the music_controls layout gives it, and a failed inflation hides the stub.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View v = controls.inflate();
            if (v == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // playButton may already have been set, so only try findViewById if we need to
        if ( playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null) {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if ( button != null) {
            button.setOnClickListener( this );
        }
        button = (ImageButton)findViewById(R.id.next);
        if ( button != null) {
            button.setOnClickListener( this );
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( button != null) {
            button.setOnClickListener( this );
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( button != null) {
            button.setOnClickListener( this );
        }

        // The layout must contain the recycler, since it is used without a null check; fixed size
        // tells the RecyclerView that adapter changes do not resize it.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // if we're returning to the activity after changing orientation, restore some state
        boolean showingInfo;
        // The local showingInfo also turns true when an info fetch was in progress, while the
        // field keeps only whether the dialog itself was open; both feed the reload age chosen
        // below.
        if ( savedInstanceState != null ) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            showingTrackInfo = showingInfo;
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString( "StatusText" );
            // Puts the saved title back in the controls at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady", false );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction", false );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable", false );
        }
        else {
            showingInfo = false;
        }

        // The launch intent is only read on a fresh start, so rotating does not start the
        // AutoPlayTrack again.
        Intent fromExternal = getIntent();
        if (fromExternal != null && savedInstanceState == null) {
            autoPlayTrack = fromExternal.getIntExtra( "AutoPlayTrack", -1 );
            fromExternal.getBooleanExtra( "fromNotification", false );
        }

        playFirstOnLoad = false;

        // When the manager is already loading or expanding, no second request is started; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        boolean needToLoad = !Audio239652_PlaylistManager.isLoadingOrExpanding(this);
        if ( needToLoad ) {
            // see if the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio239652_track_types,
                    R.array.Audio239652_track_files );
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86,400,000 ms is 24 hours; with the info dialog open or pending the manager is
                // asked with a maximum age of 0 instead.
                long maxAgeMillis = !showingTrackInfo && !showingInfo ?
                        86400000L : 0L;

                // load the playlist
                loadPlaylist(maxAgeMillis);
            }
            else {
                // expanding is not applicable, so set up the playlist from the resources
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio239652/playlist_351623_214224_239652";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio239652_track_files,
                        R.array.Audio239652_track_titles,
                        R.array.Audio239652_track_descriptions,
                        R.array.Audio239652_track_types);
                resourceExpander.loadMode = LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name is used as playlist id, the same id expandPlaylist gives, so both
                // routes produce playlists carrying one id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // audioService is still null here on a fresh instance, so this call only attaches
                // the adapter and scroll position; autoplay waits for onServiceConnected.
                refreshTrackAdapter();
            }
        }
        else {
            // On a fresh start no saved state supplies the flag, so expandability is recomputed;
            // after rotation the restored value stands.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239652_track_types,
                        R.array.Audio239652_track_files
                );
            }
            // The menu does not exist yet, so this only sets refreshPending and the spinner starts
            // when onCreateOptionsMenu runs.
            if (Audio239652_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow the user to control the media stream volume by hard buttons
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up the ad
        AdHelper.loadAd(this, (LinearLayout)findViewById( R.id.contentAdLayout));

        // Rotation of the default display at creation time, -1 if no display was returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the foreground color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Sets the active tint, from the toolbar theme when color is -1 or from color itself, then
     * derives the inactive tint from ThemeUtils.getSecondaryColor. Without a toolbar_theme
     * attribute activeColor keeps its previous value and the inactive tint equals the active one.
     * Play, pause, prev, next and the time and title texts get the active tint; shuffle and repeat
     * start inactive.
     */
    private void applyColors(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = color;
        }
        // Defaults the inactive tint to the active one so both indicators still match the buttons
        // when no theme is found.
        inactiveColor = activeColor;
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                inactiveColor =
                        ThemeUtils.getSecondaryColor(
                                ThemeUtils.getThemedContext(this, toolbarTheme),
                                activeColor);
            }
        }

        ImageView imageView = (ImageView)findViewById( R.id.play );
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById( R.id.pause );
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById( R.id.track_title );
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById( R.id.time_current );
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById( R.id.prev );
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById( R.id.next );
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        imageView = (ImageView)findViewById( R.id.indicator_shuffle );
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById( R.id.indicator_repeat );
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById( R.id.time_total );
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A controls background of -1 keeps the current background; buttonColor goes to applyColors,
     * where -1 again means the toolbar theme color.
     */
    @Override
    protected final void applyColors(int controlsBackgroundColor,
                                          int buttonColor) {
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            LinearLayout controlsLayout =
                    (LinearLayout)findViewById( R.id.music_controls );
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyColors(buttonColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a preference change takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType( this );
        // bind to AudioService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Binding with BIND_AUTO_CREATE creates the service if it is not running; the START
            // action and player type 0 travel with the binding intent.
            Intent audioIntent = new Intent( "com.dalvitix.dev16.greekaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE",
                    0 );

            bindService(audioIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same block, so both bindings share serviceBound
            // and bindRequested and onStop releases both together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // set up the intent filter for receiving broadcasts from AudioService
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED" );
            filter.addAction( "com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.dalvitix.dev16.greekaudiobible.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // set up the intent filter for broadcasts from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
 
        // set up the intent filter for broadcasts from PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state: disabled seek bar, 0:00 times and
        // the no_track title.
        refreshPlayerControls();
    }

    /**
     * Only expandable playlists are refreshed when the activity comes back: an EXPANDED manager
     * status triggers a new expansion and a SAVED status reloads the saved file with the 24-hour
     * maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio239652_PlaylistManager.getStatus(this);
            if ( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist( 86400000L );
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
     * The visible row and playback state are written on every pause so refreshTrackAdapter can
     * restore the scroll position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainedForConfigChange = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadAd(this, (LinearLayout)findViewById( R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views, so the
     * next onStart rebinds and re-registers from scratch.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio239652_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
  
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached title view makes refreshPlayerControls rewrite the title on its next
        // run, and clearing seekBar stops progress updates from touching the old view.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info loader and clears the pending item so no dialog update arrives later;
     * the service reference is dropped and the elapsed time left visible with the blinker stopped.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        showCurrentTime();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // flag that the activity is retained for a configuration change
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll position is read from the live scroll view only while it is
     * showing; otherwise no scroll key is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastInvalidInfoUrl);
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if (showingTrackInfo && trackInfoView != null) {
            // get the position of the scroll view
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean( "StartProgressWhenActionReady", refreshPending );
        outState.putBoolean( "NeedRefreshAction", refreshNeeded );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist without adding tracks, with the same path, modes and id as the resource
     * route, and hands it to the manager through setCurrentPlaylist before starting the EXPAND
     * action. The intent names the four resource arrays and the JSON file, and
     * SAVE_AFTER_EXPANDING asks the manager to store the result. The expanded list arrives later
     * as a PLAYLIST_EXPANDED broadcast, which also stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio239652_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio239652/playlist_351623_214224_239652";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio239652_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239652_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239652_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239652_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239652_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239652_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches a PlaylistAdapter the first time and otherwise swaps its playlist, then scrolls to
     * the saved listIndex. With both a playlist and a bound service it may start playback: an
     * AutoPlayTrack index or, with playFirstOnLoad, track 0 is played only when the service is
     * stopped, or paused on a different playlist. Example: the service is paused on this same
     * playlist and autoPlayTrack is 3, so nothing plays and autoPlayTrack still resets to -1.
     */
    private void refreshTrackAdapter() {
        if (trackList == null) {
            return;
        }

        // update contents of track selection View
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio239652));
        }
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            int firstVisibleItem = prefs.getInt("listIndex",0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Returning here keeps autoPlayTrack and playFirstOnLoad for onServiceConnected to consume
        // once the service binds.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // autoPlayTrack is taken from the "AutoPlayTrack" extra of the launching Intent
            boolean same =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean startMusic = audioService.isStopped();
            if (startMusic ||
                    (audioService.isPaused() && !same)) {
                playTrack( autoPlayTrack );
            }
            // Reset whether or not playback started, so a launch request is honored at most once.
            autoPlayTrack = -1;
        }
        else {
            if (!playFirstOnLoad) {
                return;
            }
            boolean same =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean startMusic = audioService.isStopped();
            if (startMusic ||
                    (audioService.isPaused() && !same)) {
                playTrack( 0 );
            }
        }
        playFirstOnLoad = false;
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        // log analytics
        getEventName();
        getString(R.string.Audio239652_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239652");
    }

    /**
     * Moves the playlist cursor first so the list highlight follows even without a service, then
     * takes the row's item from the adapter. With a bound service it hands over this playlist,
     * starts at position 0 and sends the play action with TRACK_INDEX. If the service is not bound
     * yet it binds with the same intent; otherwise the controls are refreshed at once.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // trackList must already exist here; the adapter can be null before refreshTrackAdapter
        // first runs, in which case nothing is played.
        PlaylistAdapter adapter =
                (PlaylistAdapter)trackList.getAdapter();
        AudioItem track = adapter != null ?
                (AudioItem) adapter.getItem(index)
                : null; 
        if (track == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent startIntent =
                new Intent( audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
        startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
        startService( startIntent );

        // Forcing a fresh lookup of the title view makes the next refreshPlayerControls write the
        // new track's text.
        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlayerControls();
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the activity's own
     * preferences that store the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, recolors the indicator and stores the enum
     * name for getRepeatMode; commit writes synchronously. Toggle buttons pass toast text, while
     * menu choices pass null and show no toast.
     */
    private void setRepeatMode(RepeatMode repeat,
                               String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }


        if (toastText != null && toastText.length() > 0) {
            showToast( toastText );
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlist. Choosing SHUFFLE reorders
     * the activity list, and the service list is reshuffled only when there is no activity list or
     * hasSameOrder says the two orders differ. Choosing SEQUENTIAL only records the mode; no list
     * is reordered here.
     */
    private void setShuffleMode(ShuffleMode shuffle,
                                String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;
        if ( audioServicePlaylist != null ) {
            audioServicePlaylist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                if ( playlist == null || !audioServicePlaylist.hasSameOrder(playlist) ) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }


        if (toastText != null && toastText.length() > 0) {
            showToast( toastText );
        }
    }

    /**
     * Reads the stored name with OFF as default; Enum.valueOf throws IllegalArgumentException for
     * a name that is not a RepeatMode constant. The fallback chain of playlist, service and OFF
     * applies when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeat = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeat = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffle = ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Stores the first fully visible row as listIndex; NO_POSITION, as with an empty or not yet
     * laid out list, is saved as 0. With a playlist its playback state name and current index are
     * written too.
     */
    private void savePlaylistPosition() {
        if (trackLayoutManager == null) {
            return;
        }

        int firstVisibleItem = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
        if ( firstVisibleItem == RecyclerView.NO_POSITION ) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);
                if ( playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Offers share as an always-visible action or removes it. The refresh item survives only with
     * refreshNeeded; if a refresh started before the menu existed, refreshPending makes the
     * spinner start now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( refreshPending ) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Checks the radio item that matches the stored shuffle mode: SEQUENTIAL selects off, any
        // other mode selects on.
        MenuItem modeMenuItem = menu.findItem( R.id.shuffle_mode );
        if (modeMenuItem != null ) {
            SubMenu playlistModeMenu = modeMenuItem.getSubMenu();
            if (playlistModeMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem toChange;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    toChange = playlistModeMenu.findItem( R.id.shuffle_mode_off );
                }
                else {
                    toChange = playlistModeMenu.findItem( R.id.shuffle_mode_on );
                }
                if (toChange != null) {
                    toChange.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem( R.id.repeat_mode );
        if (modeMenuItem != null ) {
            SubMenu playlistModeMenu = modeMenuItem.getSubMenu();
            if (playlistModeMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off item; only ONE_TRACK and ALL_TRACKS select another
                // entry.
                int toSelect = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        toSelect = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        toSelect = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem toChange = playlistModeMenu.findItem( toSelect );
                if (toChange != null) {
                    toChange.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; cases that leave handled false, such as the two shuffle choices,
     * are also passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // show toast message that current track is not available
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position before expanding, since the adapter receives a new
            // playlist when the expansion arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                // log analytics
                getEventName();
                getString(R.string.Audio239652_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239652");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, /*toastText*/ null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, /*toastText*/ null);
                break;

            // With a service holding a track, uses its now-playing text unless that equals
            // no_track, and appends the URI for live streams. Without one, the playlist's current
            // item is formatted by getNowPlayingText. Empty text falls back to the TrackNames
            // station name.
            case R.id.share:
                handled = true;
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)) ) {
                        nowPlayingText = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.type.isLiveStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(track);
                }

                if (nowPlayingText.length() == 0) {
                    String stationName = TrackNames.getName(this, trackIndex);
                    nowPlayingText = getString(R.string.listening_to,
                            stationName);
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);
                break;

            // Repeat choices are only applied when a playlist exists; otherwise handled stays
            // false and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, /*toastText*/ null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, /*toastText*/ null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, /*toastText*/ null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    // whether the AudioService is using this activity's playlist
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // handlers for context menu (all in one)
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }

        AudioItem track = playlist.getItem(pos);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, pos, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            if (hasTelephony()) {
                menu.add(1, pos, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, pos, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, pos, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, pos, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 is left to the
        // superclass.
        int menuPosition=item.getItemId();
        if (menuPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // If system settings are already writable the flow goes straight to the storage
            // permission; otherwise the write-settings screen comes first and onActivityResult
            // resumes the request afterwards.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, menuPosition);
                    } else {
                        requestWriteSettingsPermission(1, menuPosition);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, menuPosition);
                    } else {
                        requestWriteSettingsPermission(2, menuPosition);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, menuPosition);
                    } else {
                        requestWriteSettingsPermission(3, menuPosition);
                    }
                }
                break;
            }

            // Shares the chosen row, not the playing track; a missing row or playlist shows an
            // error toast and sends nothing.
            case 4: {
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuPosition);
                        if (track != null) {
                            String message = getNowPlayingText(track);
                            if (message.length() == 0) {
                                String stationName = TrackNames.getName(this,
                                        trackIndex);
                                message = getString(R.string.listening_to,
                                        stationName);
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }

            // The pending item is read by onPrepareDialog for dialog 3, which starts the loader
            // behind the progress dialog.
            case 6: {
                if (playlist != null) {
                    AudioItem trackToShow = playlist.getItem(menuPosition);
                    if (trackToShow != null) {
                        trackToShow.type.isLiveStream();
                        pendingTrackInfoItem = trackToShow;
                        showDialog(3);
                    }
                }
                break;
            }

            // For a remote, non-live track, prepares an AudioService PLAY intent with row index,
            // playlist id, manager prefix and title, plus a pending intent that reloads the saved
            // JSON playlist, then asks the cache service to download with autoplay. Fresh request
            // codes from IdGenerator keep these PendingIntents from matching and replacing ones
            // made earlier.
            case 11: {
                if (playlist != null) {
                    AudioItem trackToPlay = playlist.getItem(menuPosition);
                    if (trackToPlay != null && trackToPlay.isRemote()
                            && !trackToPlay.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();

                        // create the Intent that is sent when downloading completes
                        Playlist thisPlaylist = playlist;
                        String title = trackToPlay.title;
                        Intent intent = new Intent(
                                "com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", menuPosition);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE",
                                0);
                        if (thisPlaylist != null) {
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                        }
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239652_PlaylistManager.getActionPrefix());
                        if (title != null &&
                                !title.isEmpty()) {
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio239652_PlaylistManager.createLoadIntent(this,
                                "Audio239652_playlist.json");
                        PendingIntent pendingLoadedPlaylist =
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadPlaylistIntent,
                                        0);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadedPlaylist);
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        intent,
                                        0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        trackToPlay.uri,
                                        /*downloadOnly*/ false,
                                        /*autoplay*/ true,
                                        pendingIntent);
                            }
                            else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                        trackToPlay.uri);
                                downloadIntent.putExtra(
                                        "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }

                            // log analytics
                            getEventName();
                            getString(R.string.Audio239652_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239652");
                        }
                        else {
                            Toast
                                    .makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }

            // Download without playing, for remote non-live tracks only; the intent fallback sets
            // AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuPosition);
                    if (track != null && track.isRemote()
                            && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(
                                    track.uri);
                        }
                        else {
                            Intent intent =
                                    new Intent(
                                            "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null &&
                        cacheService != null) {
                    AudioItem track = playlist.getItem(menuPosition);
                    if (track != null) {
                        cacheService.cancelDownload(
                                track.uri);
                    }
                }
                break;
            }

            case 14: {
                playTrack( menuPosition );

                // log analytics
                getEventName();
                getString(R.string.Audio239652_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239652");
                break;
            }

            case 15: {
                playTrack( menuPosition );

                // log analytics
                getEventName();
                getString(R.string.Audio239652_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239652");
                break;
            }

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current item; any other row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playing =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex( menuPosition );
                    if (!playing) {
                        break;
                    }

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playing =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex( menuPosition );
                    if (!playing) {
                        break;
                    }

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Resets the stored progress of the row to 0; when that row is playing the service
            // also seeks to the start. The list is redrawn only if something was reset, which
            // without a cache service happens only for the playing row.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean added = false;
                    boolean playing =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex( menuPosition );
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(
                                            menuPosition),
                                    0);
                        }
                        added = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(
                                            menuPosition),
                                    0);
                            added = true;
                        }
                    }

                    if (added) {
                        RecyclerView.Adapter adapter =
                                trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service or, when unbound, with a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuPosition);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(
                                    track.uri);
                        }
                        else {
                            Intent intent =
                                    new Intent(
                                            "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                    track.uri);


                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group matched above reports the item as handled, even when a guard skipped the
        // action.
        return true;
    }

    /**
     * Records the pending request, then either explains or asks for storage permission with
     * requestType as request code, so onRequestPermissionsResult can map it back. With permission
     * already granted the action runs now: request 1 becomes type 1, 2 becomes 2 and 3 becomes 4,
     * the values getRingtoneTypeLabel names ringtone, notification sound and alarm sound.
     */
    private void requestStoragePermission(int requestType, int menuPosition) {
        pendingRequestType = requestType;
        pendingRequestTrack = menuPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                String text = getString( R.string.file_save_permission_request );
                DialogInterface.OnClickListener positiveButtonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code comes from the field, since the listener
                                    // runs later when only the stored request remains.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // try again to request the permission
                                        ActivityCompat.requestPermissions(
                                                Audio239652.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    // Refusing or any other button drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        };
                showPermissionRationale( text, positiveButtonListener, cancelListener );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // permission already granted
            switch (requestType) {
                case 1:
                    setAsRingtone(menuPosition, 1);
                    break;

                case 2:
                    setAsRingtone(menuPosition, 2);
                    break;

                case 3:
                    setAsRingtone(menuPosition, 4);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * One listener serves OK and Cancel and tells them apart by the which argument; dismissing the
     * dialog without a button reaches the cancel listener instead.
     */
    private void showPermissionRationale( String text,
                                          DialogInterface.OnClickListener positiveButtonListener,
                                          DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An empty result array means the request was interrupted, so nothing is set. The row comes
     * from pendingRequestTrack stored before the prompt, and both pending fields are cleared for
     * every request code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
            }
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Keeps the pending request and explains the need; OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int requestType, final int menuPosition) {
        pendingRequestType = requestType;
        pendingRequestTrack = menuPosition;
        String text = getString( R.string.write_settings_permission_request );
        DialogInterface.OnClickListener positiveButtonListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // open the system settings to grant the permission
                                Intent intent =
                                        new Intent(
                                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
        showPermissionRationale( text, positiveButtonListener, cancelListener );
    }

    /**
     * Below API 23 there is no separate write-settings grant to check, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the loader and pending item, then posts the UI work to the main-thread handler so
     * callers on other threads can use it. It fills the info fields, closes the progress dialog
     * and shows dialog 2. Example: title "Intro" with a stream song "Live" gives "Intro", two line
     * separators, then "Live".
     */
    void showTrackInfo(final AudioItem track,
                                final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler == null) {
            return;
        }
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);

                        // The empty marker is compared by identity with ShoutcastInfo.empty(), so
                        // only that instance or null suppresses the stream section.
                        if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
                            // show title and description (if any), but
                            // don't show shoutcast
                            trackInfoTitle = track.title;
                            trackInfoShoutcast = "";
                        }
                        else {
                            // show shoutcast status
                            String NEW_LINE = System.getProperty("line.separator");
                            if (shoutcast.getSongTitle().length() > 0) {
                                trackInfoTitle =
                                        track.title + NEW_LINE + NEW_LINE +
                                                shoutcast.getSongTitle();
                            }
                            else {
                                trackInfoTitle = track.title;
                            }
                            // Stream section lines, joined by the system line separator: online
                            // when status is not 0, else offline; current listeners with max;
                            // peak; max; bitrate.
                            trackInfoShoutcast =
                                    getString((shoutcast.status != 0) ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) + NEW_LINE +
                                            getString(R.string.metadata_current_listeners,
                                                    shoutcast.currentListeners,
                                                    shoutcast.maxListeners) + NEW_LINE +
                                            getString(R.string.metadata_peak_listeners,
                                                    shoutcast.peakListeners) + NEW_LINE +
                                            getString(R.string.metadata_max_listeners,
                                                    shoutcast.maxListeners) + NEW_LINE +
                                            getString(R.string.metadata_bitrate,
                                                    shoutcast.bitrate);
                        }

                        // Artist, album and year are always blank here, so onPrepareDialog hides
                        // those sections; only title, stream status and description can show.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = track.description;
                        // A new track opens the dialog scrolled to the top.
                        trackInfoScrollY = 0;

                        // show the dialog
                        showingTrackInfo = true;
                        showDialog(2);

                        boolean isNew =
                                isNewInfoUrl(track.uri);
                        if (isNew) {
                            Analytics.logAction("Audio",
                                    "Show Track Info",
                                    "Valid 7.html");
                        }
                        else {
                            Analytics.logAction("Audio",
                                    "Show Track Info",
                                    "Invalid 7.html");
                        }
                    }
                }
        );
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastInvalidInfoUrl, so with
     * that field null every non-null URL counts.
     */
    private boolean isNewInfoUrl(String url) {
        boolean isNew = url != null &&
                !url.equals(
                        lastInvalidInfoUrl);
        return isNew;
    }

    /**
     * Managed dialogs: 2 is the track-info dialog whose inflated content is kept in trackInfoView,
     * 3 is an indeterminate progress dialog; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch ( id ) {
            case 2:
                // build the track info view and keep a reference to it
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // Both OK and cancel clear the flag so a later recreation does
                                    // not reopen the info dialog.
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
                                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog mpDialog = new ProgressDialog(this);
                dialog = mpDialog;
                mpDialog.setMessage(
                        getString( R.string.getting_track_info )
                );
                mpDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog so the next request builds a
                // fresh one; with no task recorded only the default dismissal happens.
                mpDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Runs on each showDialog and when managed dialogs come back after recreation. For dialog 2
     * each section with non-empty text shows its heading, rule line and text, and otherwise all
     * three are hidden; an empty title shows track_has_no_title. For dialog 3 it starts the loader
     * suited to the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id,dialog);

        // note that trackInfoView can be null if it is not showing;
        // thus check showingTrackInfo flag before continuing
        if ( id == 2 ) {
            if ( !showingTrackInfo || trackInfoView == null ) {
                return;
            }
            TextView textView = (TextView)trackInfoView.findViewById( R.id.title_text );
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString( R.string.track_has_no_title ));
                }
            }
            View heading = trackInfoView.findViewById( R.id.artist_heading );
            View headingLine = trackInfoView.findViewById( R.id.artist_line );
            textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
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
                if (headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById( R.id.album_heading );
            headingLine = trackInfoView.findViewById( R.id.album_line );
            textView = (TextView)trackInfoView.findViewById( R.id.album_text );
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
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
                if (headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById( R.id.year_heading );
            headingLine = trackInfoView.findViewById( R.id.year_line );
            textView = (TextView)trackInfoView.findViewById( R.id.year_text );
            if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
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
                if (headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById( R.id.shoutcast_heading );
            headingLine = trackInfoView.findViewById( R.id.shoutcast_line );
            textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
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
                if (headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById( R.id.description_heading );
            headingLine = trackInfoView.findViewById( R.id.description_line );
            textView = (TextView)trackInfoView.findViewById( R.id.description_text );
            // Description comes last; the method returns early when it is empty or its text view
            // is missing, so the saved scroll position is only reapplied when a description is
            // shown.
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                }
                else {
                    return;
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (headingLine != null) {
                    headingLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                return;
            }

            final ScrollView scrollView =
                    (ScrollView)trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                // Posted so the scroll runs after layout, when the content height is known and the
                // saved offset can be reached.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
        else if ( id == 3 ) {
            final AudioItem track = pendingTrackInfoItem;
            // With no pending item, for example after its task was cancelled, the progress dialog
            // is closed on the next main-thread pass and a toast says the info can't be had.
            if ( track == null ) {
                if (handler != null) {
                    handler.post(
                            new Audio239652_TrackInfoToastRunnable(this)
                    );
                }

                // log analytics
                Analytics.logAction("Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
            else {
                // Live streams fetch their status page. Asset tracks read from an asset
                // descriptor, and other tracks read through FileInfoLoader. A status page ends in
                // showTrackInfo; a file's tags fill the dialog through the tag listener.
                if ( track.type.isLiveStream() ) {
                    String trackUrl = track.uri;
                    boolean isNew =
                            isNewInfoUrl(trackUrl);
                    // A new stream URL starts a MetadataTask that fetches the status page; a known
                    // URL skips the fetch and shows the dialog at once without stream status.
                    if (isNew) {
                        // load the shoutcast status page for the stream
                        pendingTrackInfoItem = track;
                        MetadataTask.LoadListener loadListener =
                                new Audio239652_TrackInfoLoadListener(this, track);

                        MetadataTask task = new MetadataTask(loadListener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackUrl});
                    }
                    else {
                        // show track info without shoutcast
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = track;
                    MetadataListener loadListener =
                            new Audio239652_TrackInfoMetadataListener(this, track);

                    if ( track.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask( loadListener );
                        trackInfoTask = task;
                        try {
                            String filename = track.uri;
                            // A non-empty playlist folder is prefixed: folder "audio" and uri
                            // "a.mp3" open "audio/a.mp3" from the assets.
                            String filepath = playlist != null ? playlist.folder : null;
                            if ( filepath != null &&
                                    !"".equals(filepath) ) {
                                filename = filepath + "/" + filename;
                            }

                            AssetFileDescriptor afd =
                                    getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if ( handler != null ) {
                                handler.post( new Audio239652_TrackInfoErrorRunnable(this, track)
                                );
                            }
                        }
                    }
                    else {
                        FileInfoLoader task = new FileInfoLoader(loadListener);
                        trackInfoTask = task;
                        task.execute( new String[] { track.uri } );
                    }
                }
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen: if writing is now allowed and
     * a request is pending, the storage step runs next; otherwise the request is dropped. Every
     * result also goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50: {
                // return from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 &&
                            pendingRequestTrack != -1) {
                        // the permission was granted, so try again
                        requestStoragePermission(
                                pendingRequestType,
                                pendingRequestTrack );
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // true unless the device reports that it has no phone radio
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Checks in order that external storage is mounted, the row is valid, the track is not a live
     * stream, and that type 1 is not requested on a device without telephony, each failure with
     * its own toast. Then SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int pos, int type) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // cannot read and write the media
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)
                    ),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = null;
        if (playlist != null) {
            if (playlist.isValidIndex( pos )) {
                track = playlist.getItem(pos);
            }

            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() &&
                        type == 1) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM",
                        track);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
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
    }

    /**
     * Only types 1, 2 and 4 have labels; any other value throws IllegalArgumentException, and the
     * callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the text inside the listening_to string. Example: title "T", artist "A", no album,
     * year "Y" gives "T (A, Y)"; a live stream then gets a space and its URI appended. Without a
     * title the URI alone is used, and a null track yields an empty name.
     */
    private String getNowPlayingText(AudioItem track) {
        String stationName = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                stationName = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean include = hasArtist || hasAlbum || hasYear;
                if (include) {
                    stationName += " (";
                    if (hasArtist) {
                        stationName += artist;
                        if (hasAlbum) {
                            stationName += ", " + album;
                        }
                        if (hasYear) {
                            stationName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        stationName += album;
                        if (hasYear) {
                            stationName += ", " + year;
                        }
                    } else if (hasYear) {
                        stationName += year;
                    }
                    stationName += ")";
                }
                if (track.type.isLiveStream()) {
                    // add the URL to the end of stationName
                    if (stationName.length() > 0) {
                        stationName += " ";
                    }
                    stationName += track.uri;
                }
            } else {
                if (track.uri != null && track.uri.length() > 0) {
                    stationName = track.uri;
                }
            }
        }
        String nowPlayingText = getString(R.string.listening_to, stationName);
        return nowPlayingText;
    }

    @Override
    public void onClick(View v) {
        if (v == null) { return; }

        int id = v.getId();
        // Play gives the service this playlist and sends the play action for the playlist's
        // current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                // start AudioService
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;
                Intent startIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                startIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0 );
                startIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0 );
                startService(startIntent);

                // log analytics
                getEventName();
                getString(R.string.Audio239652_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239652");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent toPause = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(toPause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent toStop = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(toStop);
            }
        } else if (id == R.id.prev) {
            if ( isPlayingThisPlaylist() ) {
                Intent skipPrevious = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(skipPrevious);
            }
            else if ( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter =
                        trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if ( isPlayingThisPlaylist() ) {
                Intent skipNext = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(skipNext);
            }
            else if ( playlist != null ) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter =
                        trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // toggle shuffle mode
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle Repeat
            RepeatMode repeat = getRepeatMode();
            switch ( repeat ) {
                case OFF:
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu item exists; otherwise only records the
     * wish so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag so a later menu
     * creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Looks up the seek bar again on each call, since onStop drops it. While the service plays
     * this playlist it enables the bar, fills duration, position and times, rewrites the title
     * only when no title view is cached or the status is empty or no_track, and starts the
     * one-second progress updates while playing. Otherwise it shows the idle state and redraws the
     * list.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ( audioService != null && isPlayingThisPlaylist() ) {
            seekBar.setEnabled(true);
            if ( audioService.hasTrack() ) {
                // Max is set before progress because SeekBar clamps progress to the current max.
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)) ) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }

                int progress = audioService.getPosition();
                // A position or duration of -1 is shown as 0:00.
                if ( progress != -1 ) {
                    seekBar.setProgress(progress);
                    String elapsedTime = TimeFormat.format(progress);
                    setCurrentTime(elapsedTime);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if ( duration != -1 ) {
                    String totalTime = TimeFormat.format(duration);
                    setTotalTime(totalTime);
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(
                            progressUpdater,
                            1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s,
                                              int progress,
                                              boolean fromUser ) {
                    // Only user drags act: the service seeks only if it still plays this playlist,
                    // but the time label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if ( isPlayingThisPlaylist() ) {
                            audioService.seekTo( progress );
                        }

                        String elapsedTime = TimeFormat.format(progress);
                        setCurrentTime(elapsedTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {}

                @Override
                public void onStopTrackingTouch(SeekBar s) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();

            // notify the PlaylistAdapter of the audioService change
            RecyclerView.Adapter adapter =
                    trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.action.LOAD",
                null,
                this,
                Audio239652_PlaylistManager.class
        );
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239652_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * action starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.action.SAVE",
                null,
                this,
                Audio239652_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239652_playlist.json");
        Audio239652_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Copies the service position into the seek bar and time label, showing 0:00 for -1, and
     * reschedules itself after 1000 ms only while the service is playing, so updates stop once
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService == null ) {
                return;
            }

            if ( seekBar == null ) {
                return;
            }

            int progress = audioService.getPosition();
            if ( progress != -1 ) {
                seekBar.setProgress(progress);
                String elapsedTime = TimeFormat.format(progress);
                setCurrentTime(elapsedTime);
            }
            else {
                seekBar.setProgress(progress);
                setCurrentTime( "0:00" );
            }

            if ( audioService.isPlaying() ) {
                seekBar.postDelayed(
                        progressUpdater,
                        1000);
            }
        }
    };

    /**
     * Shows pause only when playing is true and the service plays this playlist; otherwise shows
     * play. Both buttons are looked up lazily in case they were not found earlier.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean blindlyPlay = playing && isPlayingThisPlaylist();
        if ( playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null) {
            if ( blindlyPlay ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null) {
            if ( blindlyPlay ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to active and keeps the current icon; every other mode
     * restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle =
                (ImageButton)findViewById( R.id.indicator_shuffle );
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp)
                    );
                    indicatorShuffle.setColorFilter(inactiveColor,
                                    PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon inactive, ONE_TRACK the repeat-one icon active,
     * ALL_TRACKS the repeat icon active.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicatorRepeat =
                (ImageView)findViewById( R.id.indicator_repeat );
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp)
                    );
                    indicatorRepeat.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp)
                    );
                    indicatorRepeat.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp)
                    );
                    indicatorRepeat.setColorFilter(
                            ThemeUtils.resolveColor(
                                    this,
                                    R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp)
                    );
                    indicatorRepeat.setColorFilter(inactiveColor,
                                    PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if ( toast == null ) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if ( toast != null ) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Time and title views are found once and cached; later calls reuse the cached view.
     */
    private void setTotalTime(String timeString) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( timeString );
        }
    }
     
    private void setCurrentTime(String timeString) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( timeString );
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved title and the no_track
     * comparisons stay current.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( nowPlayingText );
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible; it is started when
     * playback pauses and stopped by showCurrentTime.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if ( currentTimeView != null ) {
                        if ( titleBlinkOn ) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            }
    );

    /**
     * Stops blinking and leaves the time visible; without a found time view the blinker is left as
     * it is.
     */
    private void showCurrentTime() {
        if ( titleBlinker != null && currentTimeView != null ) {
            titleBlinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Zeroes the seek bar, looking it up if onStop dropped it, and the elapsed-time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * file at the path the service gives.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    // hands the given playlist to the AudioService, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        // When the service holds a different instance of the same playlist, the service's current
        // track is located in the new list. Its index is kept if it still points at the item the
        // service plays; otherwise the item is searched for, then its URI. Example: the service
        // index 5 now holds another item and the playing one is found at 7, so the new list's
        // current index becomes 7. A service list from another playlist leaves everything
        // unchanged.
        if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.equals(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.uri);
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
            // The new list takes the service's playback state so savePlaylistPosition and the
            // adapter reflect it.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    // defines callbacks for service binding, passed to bindService()
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // we've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerControls();

            if ( audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() ==
                            PlaybackState.Paused ) {
                if ( titleBlinker != null ) {
                    titleBlinker.start();
                }
            }

            if ( playlist != null && audioService != null ) {
                Playlist audioPlaylist =
                        audioService.getPlaylist();
                if ( audioPlaylist != null && audioPlaylist.size() != 0 ) {
                    if ( playlist.isSamePlaylist(audioPlaylist) ) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    // use this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if ( autoPlayTrack >= 0) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if ( playFirstOnLoad ) {
                    playTrack( 0 );
                    playFirstOnLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    // defines callbacks for binding to the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.selectFile(
                        "audio_cache.dat");

                cacheService.loadAndMerge("Audio239652_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            streamInfo = null;
        }
    };

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                // nothing to do here
            }
            else if ( "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals( action ) ) {
                // nothing to do here
            }
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded lists replace the activity
     * playlist with the stored repeat and shuffle modes applied, are synced to the service and
     * shown; NOT_LOADED starts an expansion; SAVED needs no action; an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced, since it compares the service
                // list against the old list: it is true when the service holds no list or the same
                // one.
                boolean sync = audioService != null;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    sync = audioPlaylist == null ||
                            audioPlaylist.isSamePlaylist(playlist);
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio239652_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back so the saved file carries the modes just
                    // applied.
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() ==
                                PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // set it up the first time
                expandPlaylist();
                return;
            }

            // Same replacement as for a loaded list, except the list is not saved again here and
            // the controls are not refreshed; the spinner stops even when no playlist was
            // delivered.
            if ("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sync = audioService != null;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    sync = audioPlaylist == null ||
                            audioPlaylist.isSamePlaylist(playlist);
                }

                // repeatMode and shuffleMode are the previous settings, based on user choice
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio239652_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            }

            if ( "com.dalvitix.dev16.greekaudiobible.Audio239652.PlaylistManager.broadcast.ERROR"
                    .equals( action ) ) {
                String statusStr = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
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
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another playlist's events never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // the track that is playing does not belong to this playlist
                return;
            }

            if ( "com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action) ) {
                String stateStr = intent.getStringExtra( "com.dalvitix.dev16.greekaudiobible.extra.STATE" );
                intent.getIntExtra( "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0 );

                PlaybackState playbackState =
                        PlaybackState.valueOf(stateStr);
                // Preparing shows the new title, pause button and zeroed progress; Stopped resets
                // progress, shows play and blanks the title unless it already reads no_track;
                // Playing runs a full refresh; Paused shows play and blinks the time. The list is
                // redrawn after each state change.
                switch (playbackState) {
                    case Preparing:
                        if ( audioService != null ) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if ( titleBlinker != null ) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter =
                        trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action) ) {
                // seekBar is not set until the player controls are set up
                if ( seekBar == null ) {
                    return;
                }
                // The SEEK_POSITION value serves both as seek-bar progress, whose max is the
                // duration, and as the elapsed-time text.
                int percent = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                seekBar.setProgress(percent);
                String elapsedTime = TimeFormat.format(percent);
                setCurrentTime(elapsedTime);
            }
            else if ( "com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlayingText = intent.getStringExtra( "com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes no_track; after playback has stopped, a real title is
                // replaced with an empty title instead of showing new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // remove track info if done playing
                    if ( audioService != null &&
                                    audioService.getState() ==
                                            PlaybackState.Stopped &&
                                    statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)) ) {
                        nowPlayingText="";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ( "com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action) ) {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                // Errors replace the title text, which refreshPlayerControls then keeps until the
                // status is empty or no_track again.
                String errorMessage =
                        intent.getStringExtra( "com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE" );
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings cache states in line with the files on disk and the player.
     * activity must be assigned before execute, since both methods read it; onPostExecute redraws
     * the list only when not cancelled and something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239652 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean)result;
            if (!isCancelled() &&
                    hasChanges &&
                    activity.trackList != null) {
                RecyclerView.Adapter adapter =
                        activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasChanges = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean setupDownloads = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                // bring the cache states in line with the files and the player
                if (activity.audioService != null) {
                    boolean matches =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudio = matches ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();

                    // isCancelled is checked every iteration so cancel from onStop ends the loop
                    // early.
                    for ( int j = 0; j < size && !isCancelled(); j++ ) {
                        AudioItem item = activity.playlist.getItem(j);
                        if ( item == null ) {
                            continue;
                        }

                        String key = item.uri;
                        boolean itemMatches = item.isSameAs(currentAudio);

                        if ( activity.cacheService.isReady(key) ) {
                            CacheItem cacheItem =
                                    activity.cacheService.getItem(key);
                            // A downloaded flag without caching enabled or without its file is
                            // cleared. A DOWNLOADED state without the flag gets the flag when the
                            // file exists, or falls back to NONE. Example: caching disabled and
                            // flag set gives setDownloaded(key, false) and hasChanges true.
                            if ( cacheItem.downloaded ) {
                                if (!(setupDownloads && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(key, false);
                                    hasChanges = true;
                                }
                            }
                            else if ( cacheItem.state ==
                                    CacheState.DOWNLOADED ) {
                                if (setupDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(key, true);
                                }
                                else {
                                    activity.cacheService.setStatus(
                                            key,
                                            CacheState.NONE);
                                }
                                hasChanges = true;
                            }

                            CacheState status =
                                    cacheItem.state;
                            // With auto-download on, queued remote non-live items are requested;
                            // PLAYING or STREAMING states on items that are not the current one
                            // become STOPPED.
                            if (downloadQueued && status == CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            }
                            else if ( (status == CacheState.PLAYING ||
                                    status == CacheState.STREAMING) &&
                                    (!matches || !itemMatches) ) {
                                activity.cacheService.setStatus(key, CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }

                        // Runs even for items the cache is not ready for, so the playing item
                        // always gets STREAMING, PLAYING or PAUSED from the service state.
                        if (matches && itemMatches) {
                            if (activity.audioService.isPlaying()) {
                                if ( activity.audioService.isStreaming() ) {
                                    activity.cacheService.setStatus(key, CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(key, CacheState.PLAYING);
                                }
                                hasChanges = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                }
                else {
                    // audioService is not bound yet, so only check that the cache files exist
                    int size = activity.playlist.size();
                    for ( int j = 0; j < size && !isCancelled(); j++ ) {
                        AudioItem item = activity.playlist.getItem(j);
                        if ( item == null ) {
                            continue;
                        }

                        String key = item.uri;
                        if ( activity.cacheService.isReady(key) ) {
                            CacheItem cacheItem =
                                    activity.cacheService.getItem(key);
                            if ( cacheItem.downloaded ) {
                                if (setupDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(key, false);
                            }
                            else {
                                if ( cacheItem.state != CacheState.DOWNLOADED ) {
                                    continue;
                                }
                                if (setupDownloads && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(key, true);
                                }
                                else {
                                    activity.cacheService.setStatus(
                                            key,
                                            CacheState.NONE);
                                }
                            }
                            hasChanges = true;
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                AudioCacheService cacheService_ = activity.cacheService;
            }

            // Boxed so onPostExecute can unbox it from the untyped AsyncTask result.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {}
    }
}
