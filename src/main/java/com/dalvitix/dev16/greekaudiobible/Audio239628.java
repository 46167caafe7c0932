package com.dalvitix.dev16.greekaudiobible;

import android.Manifest;
import android.annotation.TargetApi;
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

import com.dalvitix.dev16.greekaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev16.greekaudiobible.CacheItem.CacheState;
import com.dalvitix.dev16.greekaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons, and as the row click and row context menu
 * listener that PlaylistAdapter calls back into.
 */
public class Audio239628 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean autoPlayEnabled = true;
    /**
     * Joined with playlist_filename in onCreate to form the expander path, giving
     * "Audio239628/playlist_351623_214224_239628", which is the same string that expandPlaylist
     * builds by hand.
     */
    private static final String folder = "Audio239628";
    private static final String LOG_SOURCE = "Audio";
    private static final String section_title = "Audio239628";
    private static final String playlist_filename = "playlist_351623_214224_239628";
    /**
     * File name given to the playlist manager as its FILENAME extra for load, save and expand, and
     * used again for the reload intent that rides along with a deferred play request.
     */
    private static final String saved_playlist_filename = "Audio239628_playlist.json";
    /**
     * Static, so every instance of this activity shares it; isActivityEnabled asks it whether the
     * activity may run.
     */
    private static ActivityHelper sharedHelper = new ActivityHelper();

    /**
     * Lower-cases "Audio" and appends the suffix, so the result is always "audio_event".
     */
    private static String getEventKey() { return "Audio".toLowerCase() + "_event"; }

    /**
     * True when the track resources call for the playlist manager to expand the list. In that case
     * onRestart reloads or re-expands and onStop saves the file. The value is kept across
     * recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit autoPlayTrack is pending, the first track plays as soon as the
     * playlist and the service are both present. Whichever of updatePlaylistAdapter and
     * onServiceConnected sees both first clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance while a configuration change is being
     * retained, and cleared again in each onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read once in onCreate; -1 means the display could not be read.
     */
    private int screenRotation = -1;

    // UI
    protected RecyclerView recyclerView;
    /**
     * Read when saving to find the first fully visible row, and used again in
     * updatePlaylistAdapter to scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh item, because onCreateOptionsMenu
     * nulls it when needsRefresh is false. The spinner helpers expand and collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Records a spinner request made before the options menu existed, so that onCreateOptionsMenu
     * can start the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * Keeps this start value until applyThemeColors replaces it with the toolbar text colour or
     * with a theme colour passed in through applyColors.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    // Communication with the audio service
    private AudioService audioService;
    /**
     * serviceBinding becomes true when bindService is called, and serviceBound when
     * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both, so each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Non-null exactly while it is registered with broadcastManager. onStart creates and registers
     * it only when it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    // Communication with the audio cache service
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference so it
     * cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Set ringtone
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Context menu group (ringtone, notification or alarm) waiting on a permission. It also serves
     * as the permission request code, and -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row the pending permission request will act on once it is granted; -1 when nothing
     * is pending.
     */
    private int pendingTrackIndex = -1;

    // Playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Can be replaced by the service's own instance in onServiceConnected, or by the manager's
     * loaded or expanded list in PlaylistManagerReceiver. After such a swap the adapter and the
     * service are told about the new instance.
     */
    private Playlist playlist;

    // Status
    private String statusText;

    // Track Info Dialog
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated once in onCreateDialog and refilled from the trackInfo* strings each time
     * onPrepareDialog runs for the info dialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is saved in onSaveInstanceState, restored by a
     * posted scrollTo, and reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parcelled into saved state, so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingAudioItem;
    /**
     * Running fetch task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * isNewHtml compares an item's uri against this value with equals, so only the single most
     * recent failing uri is remembered.
     */
    volatile String lastInvalidHtml;       // Last bad HTML result received, won't try again for same track
    /**
     * True from the moment the info dialog is shown until its OK or cancel listener runs. It is
     * saved across recreation and gates the filling work in onPrepareDialog.
     */
    boolean showingTrackInfo;
    private TrackInfoTask metadataFetcher;

    /**
     * With these three flags false, onCreateItemContextMenu adds no ringtone, notification or
     * alarm entries, and the matching onContextItemSelected cases do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    private int controlsBackgroundColor;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * that thread's looper. showTrackInfo and the info-fetch error paths post their dialog work
     * through it.
     */
    private final Handler mainHandler = new Handler();

    // Blinking current time
    private boolean blinkVisible = false;
    /**
     * Started when the service reports Paused for this playlist and stopped by stopTitleBlink. The
     * runnable does nothing once currentTimeView is null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Toggled after the visibility is applied, so a tick that starts with the flag
                // false hides the view and the next tick shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress status thread runnable
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Both guards let a callback that is already queued finish harmlessly after onStop has
            // nulled seekBar or onDestroy has nulled audioService.
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int pos = audioService.getPosition();
            // getPosition returns -1 when there is no position, and then the time text is forced
            // to "0:00".
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            }
            else
            {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // Queued on the seek bar's own handler one second ahead. Each call to
            // updateSeekBarAndControls while playing starts such a loop.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Index given to TrackNames.getName to build the fallback share text when no better
     * description is available.
     */
    int currentTrackIndex = -1;

    /*
       =======================================================================================
       Activity Overrides
       =======================================================================================
     */

    @Override
    protected final boolean isActivityEnabled()
    {
        // Delegates to the static helper with the "none" key.
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The array of class names comes from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio239628_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        // Inflates audio_main, which must provide the music_controls stub, the recycler list and
        // the ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the buttons, restores saved fields, and then picks how the
     * playlist is obtained: built in place, loaded or expanded by the manager, or left to a
     * manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239628_activity_title);

        int controlsLayoutId = R.layout.music_controls;

        // Replaces the stub with the music_controls layout. An inflated id of -1 (View.NO_ID) lets
        // the inflated root keep its own layout id, which applyColors later looks up as
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(controlsLayoutId);
            stub.setInflatedId(-1);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Cached in fields because updatePlayPauseButtons toggles their visibility many times; it
        // re-finds them if they are still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        {
            ImageButton btn = (ImageButton) findViewById(R.id.prev);
            if (btn != null)
                btn.setOnClickListener(this);
            btn = (ImageButton) findViewById(R.id.next);
            if (btn != null)
                btn.setOnClickListener(this);
            btn = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (btn != null)
                btn.setOnClickListener(this);
            btn = (ImageButton) findViewById(R.id.indicator_repeat);
            if (btn != null)
                btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the next calls dereference the result
        // without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local flag is also set when a pending info fetch was saved, so the maxAge choice
        // below sees either kind of open dialog.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Key must match the one written in onSaveInstanceState.
            this.lastInvalidHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up, so the dialog path is treated
            // as active.
            if (this.pendingAudioItem != null)
                showingTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored text is drawn at once, so the title shows before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reads the autoplay request only on a fresh start, so a rotation does not replay the
        // track. -1 means no track was requested.
        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not busy, this activity decides how to get the playlist. When it is
        // busy, the broadcast that ends its current job supplies the list.
        if (!Audio239628_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is derived from the track types and files arrays together.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239628_track_types,
                    R.array.Audio239628_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;

                // Reload right away if the track info dialog is to be shown
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylistFile(maxAge);
            }
            else
            {
                // Non-expandable lists are built here in one pass from the four parallel resource
                // arrays, so no manager round trip or broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = folder + "/" + playlist_filename;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio239628_track_files, R.array.Audio239628_track_titles,
                        R.array.Audio239628_track_descriptions, R.array.Audio239628_track_types);
                // Modes come from the saved preferences, and the class name becomes the playlist
                // id.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                this.playlist = tracks.build();

                // The service is usually not bound yet at this point, so the autoplay part of
                // updatePlaylistAdapter is skipped and onServiceConnected handles it later.
                updatePlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed from resources. After recreation the
            // restored values are kept.
            if (savedInstanceState == null)
            {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239628_track_types,
                        R.array.Audio239628_track_files);
            }

            // startRefreshSpinner only sets a flag here, because the options menu has not been
            // created yet.
            if (Audio239628_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // The following is needed for the media volume keys to work in certain situations.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();

        // Color.WHITE here means no explicit theme colour, so applyThemeColors takes the accent
        // from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Picks an accent colour and a dimmer inactive colour, then tints the play, pause, previous
     * and next icons and the title and time texts with the accent. The shuffle and repeat
     * indicators get the inactive colour until the update*Icon methods recolour them.
     */
    private void applyThemeColors(int themeColor)
    {
        // Apply toolbar styling to these elements
        if (themeColor == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
        {
            accentColor = themeColor;
        }
        // Starts equal to the accent, so the indicators match the other controls when no toolbar
        // theme attribute exists.
        inactiveColor = accentColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    accentColor);

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);
    }

    @Override
    protected final void applyColors(int backColor, int themeColor)
    {
        // A white background leaves the controls container as it is; any other colour is stored
        // and painted behind the controls.
        if (backColor != Color.WHITE)
        {
            controlsBackgroundColor = backColor;

            LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null)
                musicControlsContainer.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(themeColor);

    }

    @Override
    protected void onStart()
    {
        // Binds both services and registers the receivers. Each step is guarded, so repeated
        // onStart calls without onStop do not double up.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The playback and cache services are bound together under the same flags, so onStop
        // unbinds both together.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // already running.
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Five service broadcasts are handled by AudioServiceReceiver, which ignores all of
            // them unless the service is playing this activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            // Ringtone service outcomes, success or error, arrive here.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // Load, not-loaded, saved, expanded and error results from the playlist manager for
            // this section arrive here.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the controls from whatever audioService holds now; onServiceConnected runs the
        // same refresh again once the binding completes.
        updateSeekBarAndControls();

    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists react. An EXPANDED status re-runs the expansion, a SAVED
        // status reloads the file accepting one up to a day old, and any other status does
        // nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio239628_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll row and playback state on every pause, so they survive even if the
        // process is killed after this point.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        // Reloads the ad into the same container used in onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        // Releases everything onStart acquired: playlist save, sync task, service bindings,
        // receivers, cached views and spinner.
        super.onStop();

        if (playlistExpandable)
        {
            // Skips the save while the manager is saving or expanding, so this request does not
            // overlap the manager's own write.
            if (!Audio239628_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Both connections are unbound together because onStart binds them under the same
            // flags.
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // Nulling these views makes setTrackTitle look the title up again and makes
        // progressUpdater stop at its null check.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any in-flight info fetch and drops the service reference so late callbacks find
        // nothing to act on.
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        stopTitleBlink();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state that needs to survive the activity being destroyed and recreated.
     * @param outState where to save the data
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys written here must match those read in onCreate. The scroll offset is stored only
        // while the info dialog is open, and otherwise the restore falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);

        outState.putString("LastBad7Html", lastInvalidHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needsRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
       =======================================================================================
       Misc. Private Methods
       =======================================================================================
     */

    private void expandPlaylist()
    {
        // Sends EXPAND to the playlist manager with the four resource array ids and the save file
        // name. The manager's current playlist is first set to a fresh expander list built without
        // tracks here. The result returns as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239628_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239628/" + playlist_filename;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio239628_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239628_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239628_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239628_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239628_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                saved_playlist_filename);
        // Asks the manager to write the expanded list to the save file, so the later load path can
        // find it.
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        startRefreshSpinner();

    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before playing and
     * logging.
     */
    @Override
    public final void onItemClick(final int itemPosition)
    {
        if (itemPosition < 0)
            return;

        playTrack(itemPosition);

        getEventKey();
        getString(R.string.Audio239628_activity_title);
        Analytics.logEvent(LOG_SOURCE, "Play", section_title);
    }

    /**
     * Plays the item at the specified position in the associated playlist
     * @param itemPosition the position of the item in the playlist to play
     */
    private void playTrack(int itemPosition)
    {
        if (playlist != null)
            playlist.setCurrentIndex(itemPosition);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(itemPosition) : null;
        if (audioItem == null)
            return;

        if (audioService == null)
            return;

        audioService.setPlaylist(playlist);
        // Start at 0 with autoplay off before the PLAY intent; onServiceConnected and the pause
        // and stop menu items reset these fields the same way.
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", itemPosition);

        startService(intent);
        // Dropping the cached title view forces setTrackTitle to look it up again the next time it
        // is called.
        trackTitleView = null;

        // Not yet bound: bind with the same intent and let onServiceConnected refresh the UI.
        // Already bound: refresh the controls now.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBarAndControls();
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Private file that holds the REPEAT_MODE and PLAYLIST_MODE enum names, separate from the
        // activity's own getPreferences file.
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then stores its enum name with a
     * synchronous commit. The menu path passes a null message, so no toast appears.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the UI playlist and on the service's playlist. Only SHUFFLE reorders;
     * switching to SEQUENTIAL here only sets the mode field.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        Playlist serviceList = null;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            serviceList = audioService.getPlaylist();

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                // When the service's list counts as the same playlist as the UI one, it is not
                // shuffled again, because the UI list was already shuffled just above.
                boolean sameListInUI = playlist != null && serviceList.isSamePlaylist(playlist);
                if (!sameListInUI)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads the stored repeat mode. A missing key gives "OFF", so with no key stored the result is
     * RepeatMode.OFF. valueOf throws IllegalArgumentException for a stored name the enum does not
     * have. The playlist and service fallbacks run only when the preferences object is null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            String repeatString = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(repeatString);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL and stored under
     * the PLAYLIST_MODE key.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            String shuffleString = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(shuffleString);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playback state name and the current index when
     * a playlist exists. updatePlaylistAdapter later scrolls back to that row.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;
        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
        // list, and is stored as row 0.
        if (firstIndex == RecyclerView.NO_POSITION)
            firstIndex = 0;

        // Per-activity preferences hold the list position and playback state. Repeat and shuffle
        // live in the shared file from getAudioPreferences.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstIndex);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /*
       =======================================================================================
       Menu Methods
       =======================================================================================
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the menu from audio_list_options_menu, then removes share or refresh according to
        // their flags and starts a spinner that was requested earlier.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareMenuEnabled)
            menu.removeItem(R.id.share);
        else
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

        // Without a refresh need, the item is removed and refreshMenuItem is nulled, so the
        // spinner helpers fall back to flag-only behaviour.
        if (!needsRefresh)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts the spinner that startRefreshSpinner deferred because the menu did not exist
            // yet.
            if (startProgressWhenReady)
                startRefreshSpinner();
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu menuGroup = shuffleMenuItem.getSubMenu();
            if (menuGroup != null)
            {
                MenuItem childMenuItem = null;

                switch(getShuffleMode())
                {
                    case SEQUENTIAL:
                        childMenuItem = menuGroup.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        childMenuItem = menuGroup.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (childMenuItem != null)
                    childMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu menuGroup = repeatMenuItem.getSubMenu();
            if (menuGroup != null)
            {
                int menuId = R.id.repeat_mode_off;
                switch(getRepeatMode())
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem childMenuItem = menuGroup.findItem(menuId);
                if (childMenuItem != null)
                    childMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean success = false;

        switch (item.getItemId()) {

            // Always shows the no_current_track toast and consumes the item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            // Saves the scroll and playback state before expanding, so the rebuilt list can scroll
            // back to where the user was.
            case R.id.refresh:
                success = true;
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio239628_activity_title);
                Analytics.logEvent(LOG_SOURCE, "Refresh", section_title);
                Analytics.logAction(LOG_SOURCE, "Refresh", null);
                break;

            // Prefers the service's now-playing text and appends the uri when the item is remote.
            // Without a service track it describes the playlist's current item. An empty result
            // falls back to the name for currentTrackIndex.
            case R.id.share:
            {
                String description = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, trackName);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (description.length() > 0)
                            description += " ";
                        // Example: now playing "Ch 1" from remote uri u gives the listening_to
                        // text for "Ch 1", then a space, then u.
                        description += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0)
                    description = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                success = true;
                break;
            }
            case R.id.stop:
            {
                success = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                success = false;
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                success = false;
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat choices need a playlist. Without one, success stays false and the base
                // class receives the item.
                success = playlist != null;
                if (success)
                    setRepeatMode(RepeatMode.OFF, null);
                break;
            }
            case R.id.repeat_mode_single:
            {
                success = playlist != null;
                if (success)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                success = playlist != null;
                if (success)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                break;
            }
            default:
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Despite its name, this only checks that a service is bound and that its playlist
     * isSamePlaylist with this activity's list; it does not look at the playback state.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean sameList = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return sameList;
    }

    /**
     * Context menu group ids. The first three also serve as permission request codes, and each
     * menu item's id carries the row position.
     */
    private static final int ITEM_GROUP_RINGTONE = 0x01;
    private static final int ITEM_GROUP_NOTIFICATION_SOUND = 0x02;
    private static final int ITEM_GROUP_ALARM_SOUND = 0x03;
    private static final int ITEM_GROUP_SHARE = 0x04;
    private static final int ITEM_GROUP_PLAY = 0x0b;
    private static final int ITEM_GROUP_CACHE = 0x0c;
    private static final int ITEM_GROUP_CANCEL_DOWNLOAD = 0x0d;
    private static final int ITEM_GROUP_PLAY_TRACK = 0x0e;
    private static final int ITEM_GROUP_RESTART_TRACK = 0x0f;
    private static final int ITEM_GROUP_PAUSE_TRACK = 0x10;
    private static final int ITEM_GROUP_STOP_TRACK = 0x11;
    private static final int ITEM_GROUP_START_OVER_TRACK = 0x12;
    private static final int ITEM_GROUP_DELETE_FROM_CACHE = 0x13;
    private static final int ITEM_GROUP_TRACK_INFO = 0x06;

    /**
     * Builds the row menu only for a valid index. Each entry stores the row position as its item
     * id, and onContextItemSelected reads it back with getItemId.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
    {
        if (playlist == null || !playlist.isValidIndex(itemPosition))
            return;

        AudioItem item = playlist.getItem(itemPosition);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(ITEM_GROUP_TRACK_INFO, itemPosition,0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also requires a phone device, so devices without telephony never see
        // it.
        if (ringtoneEnabled && isPhoneDevice())
            menu.add(ITEM_GROUP_RINGTONE, itemPosition,0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(ITEM_GROUP_NOTIFICATION_SOUND, itemPosition, 0,
                    R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(ITEM_GROUP_ALARM_SOUND, itemPosition, 0, R.string.audio_context_menu_alarm_sound);

        if (shareContextEnabled)
            menu.add(ITEM_GROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position; -1 means a menu item not created here, which goes to
        // the base class.
        final int itemPosition = item.getItemId();
        if (itemPosition == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
            // Stores the item and opens the progress dialog. onPrepareDialog then starts the
            // actual fetch for pendingAudioItem.
            case ITEM_GROUP_TRACK_INFO:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem == null)
                    break;
                audioItem.type.isLiveStream();
                pendingAudioItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;
            }
            // Ringtone, notification and alarm follow one chain: the write-settings screen if
            // needed, then the storage permission, then setRingtoneFromTrack.
            case ITEM_GROUP_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (!canWriteSystemSettings())
                        requestWriteSettingsThenSet(ITEM_GROUP_RINGTONE, itemPosition);
                    else
                        requestStoragePermissionThenSet(ITEM_GROUP_RINGTONE, itemPosition);
                }
                break;
            }
            case ITEM_GROUP_NOTIFICATION_SOUND:
            {
                if (notificationEnabled)
                {
                    if (!canWriteSystemSettings())
                        requestWriteSettingsThenSet(ITEM_GROUP_NOTIFICATION_SOUND, itemPosition);
                    else
                        requestStoragePermissionThenSet(ITEM_GROUP_NOTIFICATION_SOUND, itemPosition);
                }
                break;

            }
            case ITEM_GROUP_ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    if (!canWriteSystemSettings())
                        requestWriteSettingsThenSet(ITEM_GROUP_ALARM_SOUND, itemPosition);
                    else
                        requestStoragePermissionThenSet(ITEM_GROUP_ALARM_SOUND, itemPosition);
                }
                break;
            }
            // Shares describeTrack's text for the chosen row. Without a playlist a toast appears
            // instead, and a missing item shows a different toast.
            case ITEM_GROUP_SHARE:
            {
                Intent sendIntent = null;
                if (shareContextEnabled)
                {
                    if (playlist == null)
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null)
                    {
                        String description = describeTrack(audioItem);
                        if (description.length() == 0)
                            description = getString(R.string.listening_to,
                                    TrackNames.getName(this, currentTrackIndex));
                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null)
                    startActivity(sendIntent);
                break;
            }
            // Only remote, non-live items can be cached. A bound cache service is called directly;
            // otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
            case ITEM_GROUP_CACHE:
            {
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                        audioCacheService.requestDownload(audioItem.uri);
                    else
                    {
                        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the cache service is not bound.
            case ITEM_GROUP_DELETE_FROM_CACHE:
            {
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                        audioCacheService.deleteFile(audioItem.uri);
                    else
                    {
                        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case ITEM_GROUP_CANCEL_DOWNLOAD:
            {
                if (playlist == null || audioCacheService == null)
                    break;
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Downloads a remote, non-live item and hands the cache service a PendingIntent that
            // starts playback once the file is ready.
            case ITEM_GROUP_PLAY:
            {
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                {
                    // PendingIntents that differ only in extras are treated as equal, so each one
                    // gets its own request code from IdGenerator to keep earlier requests from
                    // being replaced.
                    int reqCode = IdGenerator.next();

                    // Intent to use once the track has been downloaded
                    Playlist prevPlaylist = playlist;
                    String prevTitle = audioItem.title;
                    Intent startIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null,
                            this, AudioService.class);
                    startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", itemPosition);
                    startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    if (prevPlaylist != null)
                        startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
                                prevPlaylist.id);
                    // Playlist id, manager prefix and title travel with the PLAY intent, so the
                    // service can find the right list without this activity.
                    startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio239628_PlaylistManager.getActionPrefix());
                    if (prevTitle != null && !prevTitle.isEmpty())
                        startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", prevTitle);

                    // Intent that reloads the saved playlist
                    Intent loadIntent = Audio239628_PlaylistManager.createLoadIntent(this, saved_playlist_filename);
                    startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent startPendingIntent = PendingIntent.getService(this, reqCode,
                            startIntent, 0);

                    if (startPendingIntent != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true,
                                    startPendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
                                    startPendingIntent);
                            startService(intent);
                        }

                        getEventKey();
                        getString(R.string.Audio239628_activity_title);
                        Analytics.logEvent(LOG_SOURCE, "Play", section_title);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Play and restart are handled the same way: both call playTrack, which starts the row
            // from position 0.
            case ITEM_GROUP_PLAY_TRACK:
            case ITEM_GROUP_RESTART_TRACK:
            {
                playTrack(itemPosition);
                getEventKey();
                getString(R.string.Audio239628_activity_title);
                Analytics.logEvent(LOG_SOURCE, "Play", section_title);
                break;
            }
            // Acts only when the service is playing this list and the row is valid; otherwise the
            // event is consumed without action. The pause applies to whatever the service is
            // playing, not to the row itself.
            case ITEM_GROUP_PAUSE_TRACK:
            {
                if (audioService == null || playlist == null ||
                        (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isValidIndex(itemPosition)))
                    return true;

                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            // Same guard as pause; the STOP action then stops the service's current track.
            case ITEM_GROUP_STOP_TRACK:
            {
                if (audioService == null || playlist == null ||
                        (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isValidIndex(itemPosition)))
                    return true;
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            // Seeks the service to 0 only when it is playing this list. The cache service's saved
            // progress for the row's uri is reset whenever that service is bound. The list redraws
            // if either of these happened.
            case ITEM_GROUP_START_OVER_TRACK:
            {
                if (audioService == null || playlist == null)
                    return true;
                boolean operateOnService = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isValidIndex(itemPosition);
                if (operateOnService)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                }
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                    operateOnService = true;
                }

                if (operateOnService)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the event.
        return true;
    }

    /**
     * Requests permission to write to the external storage, if necessary, and then calls
     * setRingtoneFromTrack()
     *
     * @param permissionsRequest the context menu group, also used as the permission request code
     * @param trackIndex the index of the track in the playlist
     */
    private void requestStoragePermissionThenSet(final int permissionsRequest, final int trackIndex)
    {
        pendingPermissionRequest = permissionsRequest;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is the stored group, so
                                // onRequestPermissionsResult can choose the ringtone type.
                                ActivityCompat.requestPermissions(Audio239628.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Any button other than OK abandons the request and clears the
                                // pending pair.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionsRequest);
            }
        }
        else
        {
            // Maps the menu group to the RingtoneManager type: 1 becomes TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION and 3 TYPE_ALARM.
            switch(permissionsRequest) {
                case ITEM_GROUP_RINGTONE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ITEM_GROUP_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ITEM_GROUP_ALARM_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Passes one click listener to both buttons, which tell themselves apart by the which
     * argument; back or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the menu groups used in requestStoragePermissionThenSet. The
     * pending pair is cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case ITEM_GROUP_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case ITEM_GROUP_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case ITEM_GROUP_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending pair and asks the user to open the system write-settings screen. Request
     * code 50 brings the answer back to onActivityResult, which continues with the storage
     * permission step.
     */
    private void requestWriteSettingsThenSet(final int permissionsRequest, final int trackIndex)
    {
        this.pendingPermissionRequest = permissionsRequest;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSystemSettings()
    {
        // Before API 23 (M) there is no runtime write-settings gate, so the answer is always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the pending fields at once, then posts the dialog switch to mainHandler, so the
     * dialog work runs on the handler's thread whichever thread calls this. The posted code closes
     * the progress dialog, fills the fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingInfoTask = null;
        pendingAudioItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends only on whether the item's uri differs from
                    // lastInvalidHtml.
                    if (isNewHtml(item.uri))
                        Analytics.logAction(LOG_SOURCE, "Show Track Info","Valid 7.html");
                    else
                        Analytics.logAction(LOG_SOURCE, "Show Track Info", "Invalid 7.html");

                }
            });
        }
    }

    /**
     * Fills the track info dialog fields from the item and its stream info
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Stream info counts only when it is non-null and not the ShoutcastInfo.empty() instance,
        // compared by reference. Example: title "Ch 1" with song "S" gives "Ch 1", two line
        // separators, then "S". Artist, album and year are always emptied, so those dialog
        // sections stay hidden.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String line_separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + line_separator + line_separator + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Online status is shown when status is non-zero, followed by the current/unique, peak
            // and maximum listener counts and the bitrate, one per line.
            trackInfoShoutcast = getString(info.status != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) + line_separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + line_separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + line_separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + line_separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null uri is never new. While lastInvalidHtml is null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastInvalidHtml);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's list; NOT_LOADED
     * falls back to expanding; ERROR only stops the spinner when the status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous list. A service with no playlist also counts as a match.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio239628_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The stored modes override whatever modes the loaded list carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the adopted list back, which also makes it the manager's current
                    // playlist.
                    savePlaylistFile();

                    // Only a service that had no list or had this list is switched to the new
                    // instance; a service playing some other list keeps it.
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarAndControls();
                    // Resumes the paused-time blink if the service is paused on this list.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as LOADED, but without saving here, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio239628_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updatePlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // Stopped whether or not a playlist came back, so a failed expansion still ends
                // the spinner.
                stopRefreshSpinner();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch(status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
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

    /**
     * An activity receiver that receives and processes audio service events
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service is on this activity's playlist, so broadcasts
         * about other lists never touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean sameList = isCurrentPlaylistPlaying();

            if (!sameList)
                return;

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name, since valueOf parses it
                // directly.
                PlaybackState state = PlaybackState.valueOf(value);
                switch(state)
                {
                    case Preparing:
                        // Preparing: shows the new title, switches to the pause button, stops the
                        // blink and resets the time to 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar may have been nulled in onStop, so it is looked up again before
                        // it is reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing: the full refresh sets max and position and restarts the
                        // one-second progress loop.
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Paused: shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Redraws every row, so per-row state indicators follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 and goes into both the bar and the time text.
                    int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                {
                    boolean showNowPlaying = true;
                    if (audioService != null)
                    {
                        PlaybackState playbackState = audioService.getState();
                        // While the service is stopped and a real title is showing, incoming text
                        // is blanked instead of shown.
                        if (playbackState == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            showNowPlaying = false;
                    }
                    if (!showNowPlaying)
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * On a background thread, brings each playlist item's cache record into line with the files on
     * disk and, when a service is bound, with what is playing now. onPostExecute redraws the list
     * if anything changed. The activity field must be set before execute, since every step
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio239628 activity;

        @Override
        protected final Boolean doInBackground(Object[] objects)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // With caching turned off, fileExists is always false, so every record marked
                // downloaded is reset.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // A service on another list yields AudioItem.empty(), so sameItem is false for
                    // every row.
                    AudioItem currentItem = sameList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean sameItem = item.isSameAs(currentItem);
                        // Only items the cache service reports as ready are reconciled in this
                        // block.
                        if (activity.audioCacheService.isReady(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Marked downloaded but the file is gone: the flag is cleared. State
                            // DOWNLOADED without the flag: the flag is set if the file exists,
                            // otherwise the state becomes NONE.
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists = autoCache && activity.cachedFileExists(cacheItem.fileName);
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                boolean fileExists = autoCache && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists)
                                    activity.audioCacheService.setDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                changed = true;
                            }

                            CacheState cacheState = cacheItem.state;
                            // Queued remote, non-live items are requested when auto-download is
                            // on. A PLAYING or STREAMING mark on any row other than the current
                            // one becomes STOPPED.
                            if (autoDownload && cacheState == CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                    activity.audioCacheService.requestDownload(item.uri);
                            }
                            else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) &&
                                    (!sameList || !sameItem))
                            {
                                activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Example: current row A streaming gets STREAMING, while row B still
                        // marked PLAYING from earlier was turned to STOPPED above. A current row
                        // that is neither playing nor paused is skipped without counting a change.
                        if (sameList && sameItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                            }
                            else
                                continue;
                            changed = true;
                        }
                    }
                }
                else
                {
                    // With no playback service bound, only the file-versus-record part of the
                    // reconciliation runs.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (!activity.audioCacheService.isReady(uri))
                            continue;

                        CacheItem details = activity.audioCacheService.getItem(uri);
                        if (details.downloaded)
                        {
                            boolean fileExists = autoCache && activity.cachedFileExists(details.fileName);
                            if (fileExists)
                                continue;

                            activity.audioCacheService.setDownloaded(uri, false);
                        }
                        else
                        {
                            if (details.state != CacheState.DOWNLOADED)
                                continue;

                            boolean fileExists = autoCache && activity.cachedFileExists(details.fileName);
                            if (fileExists)
                                activity.audioCacheService.setDownloaded(uri, true);
                            else
                                activity.audioCacheService.setStatus(uri, CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean isChanged)
        {
            // A cancelled task never redraws, so a task cancelled in onStop cannot touch the list.
            if (!isCancelled())
            {
                if (isChanged && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * Checks whether the cached file at the given path exists
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getPath(path)).exists();
    }

    /*
       =======================================================================================
       Audio Commands
       =======================================================================================
     */

    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return isPhone;
    }

    /**
     * Sets the ringtone, notification sound, or alarm using the specified track from the playlist
     * @param itemPosition The index of the track to set in the playlist
     * @param ringtoneType The ringtone type (RINGTONE, NOTIFICATION, or ALARM)
     */
    private void setRingtoneFromTrack(int itemPosition, int ringtoneType)
    {
        // Get external storage state
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Returns the localized name of the ringtone, notification sound, or alarm type
     * specified in the type parameter
     * @param type A ringtone type (RINGTONE, NOTIFICATION, or ALARM)
     * @return The localized description of the ringtone type
     */
    private String ringtoneTypeName(int type)
    {
        switch(type) {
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
     * Creates a description of a track for sharing
     * @return A string description of the track that's ready for sharing
     */
    private String describeTrack(AudioItem item)
    {
        String trackDesc = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    trackDesc = title + " (";

                    if (hasAlbum)
                    {
                        trackDesc += album;
                        trackDesc += hasArtist ? ", " + artist : "";
                        trackDesc += hasYear ? ", " + year : "";
                    }
                    else if (hasArtist)
                    {
                        trackDesc += artist;
                        trackDesc += hasYear ? ", " + year : "";
                    }
                    else if (hasYear)
                        trackDesc += year;

                    trackDesc += ")";
                }
                else
                    trackDesc = title;

                if (item.isRemote())
                {
                    if (trackDesc.length() > 0)
                        trackDesc += " ";
                    trackDesc += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                trackDesc = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    /*
       =======================================================================================
       Click Handling
       =======================================================================================
     */

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getString(R.string.Audio239628_activity_title);
                Analytics.logEvent(LOG_SOURCE, "Play", section_title);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // at each step.
            switch(getRepeatMode())
            {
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

    /*
       =======================================================================================
       Dialogs
       =======================================================================================
     */

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the pending track info task
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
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
     * For the info dialog, each optional section's heading, line and text are shown together only
     * when their string is non-empty. For the progress dialog, this is where the info fetch
     * starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView text = null;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        text.setText(this.trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }

                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Posted so the scroll is applied after the description
                                        // text has been laid out, which is when the restored
                                        // offset can take effect.
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Live streams get their metadata from a 7.html document
                final AudioItem currentItem = pendingAudioItem;
                // Chooses the loader: live streams use MetadataTask unless their uri is the
                // remembered failing one, in which case empty info is shown at once. Assets use
                // AssetInfoTask on a file descriptor. Anything else goes to FileInfoLoader with
                // the uri.
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (isNewHtml(currentItem.uri)) {

                            pendingAudioItem = currentItem;
                            MetadataTask.LoadListener listener = new Audio239628_DownloadTrackInfoListener(this, currentItem);
                            MetadataTask downloader = new MetadataTask(listener);
                            pendingInfoTask = downloader;
                            downloader.execute(currentItem.uri);
                        }
                        else
                            showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }
                    else {
                        pendingAudioItem = currentItem;
                        MetadataListener listener = new Audio239628_MetadataTrackInfoListener(this, currentItem);
                        if (currentItem.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(listener);
                            pendingInfoTask = loader;
                            try {
                                // Assets are stored under the playlist folder
                                String fileName = currentItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder "f" and uri
                                // "a.mp3" open the asset "f/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder))
                                    fileName = audioFolder + '/' + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                loader.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the pending state is cleared and
                                // an error runnable is posted in place of a result.
                                pendingInfoTask = null;
                                pendingAudioItem = null;
                                if (mainHandler != null)
                                    mainHandler.post(new Audio239628_TrackInfoErrorRunnable(this, currentItem));
                            }
                        } else {
                            FileInfoLoader loader = new FileInfoLoader(listener);
                            pendingInfoTask = loader;
                            loader.execute(currentItem.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item, an error runnable is posted and the failure is logged.
                    if (this.mainHandler != null)
                        this.mainHandler.post(new Audio239628_UnableToGetInfoRunnable(this));
                    Analytics.logAction(LOG_SOURCE, "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen. If writing is now allowed and a request is
     * pending, the chain continues with the storage permission; otherwise the pending pair is
     * cleared. The base class always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSystemSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
       =======================================================================================
       UI Helpers
       =======================================================================================
     */

    /**
     * Hands the playlist to the audio service, keeping its current track where possible
     */
    private void applyPlaylist(Playlist playlist)
    {
        if (audioService == null || playlist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();
            // This check reads the field, while the branches below read the parameter; every
            // caller passes the field itself.
            if (!servicePlaylist.equals(this.playlist))
            {
                if (!servicePlaylist.isSamePlaylist(playlist))
                    return;

                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if it points at the item the service is
                // actually on. Otherwise the item is looked up in the new list, first by item and
                // then by its uri.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = playlist.indexOf(currentItem);
                        if (index == -1)
                            index = playlist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }
                if (playlist.isValidIndex(index))
                    playlist.setCurrentIndex(index);
            }
            // Copies the service's state, so rows render as playing or paused correctly.
            playlist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    /**
     * Sets the playlist on the list adapter
     */
    private void updatePlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio239628);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int itemPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(itemPosition);
        }

        if (playlist != null && audioService != null)
        {
            // An explicit track wins over autoPlayPending. Playback starts only when the service
            // is stopped, or paused on another list, so it never interrupts current playback. Both
            // requests are cleared even when nothing plays.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the UI to show that the playlist is playing
     * @param playing true if the current playlist is playing, false otherwise
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the seek bar up again on every call. Controls are enabled only when the service is on
     * this list; otherwise everything resets to 0:00 with the no_track title.
     */
    private void updateSeekBarAndControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        boolean toEnable = audioService != null && isCurrentPlaylistPlaying();

        if (toEnable)
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The bar's maximum is the track duration, so progress values are in the same
                // units as getPosition.
                seekBar.setMax(audioService.getDuration());

                // The title is refreshed when no title view is cached yet or when the placeholder
                // is showing, so a live title is not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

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
                if (duration != -1)
                    setTotalTimeText(TimeFormat.format(duration));
                else
                    setTotalTimeText("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags seek, and only while the service is still on this list; the
                    // time text follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        boolean sameList = isCurrentPlaylistPlaying();
                        if (sameList)
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {  }
            });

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
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends LOAD with the save file name and maximum age; the answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.action.LOAD", null,
                this, Audio239628_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", saved_playlist_filename);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager's current playlist is set before SAVE is sent, so the service writes this
     * instance.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239628.PlaylistManager.action.SAVE", null,
                this, Audio239628_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", saved_playlist_filename);
        Audio239628_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view, or sets a flag so onCreateOptionsMenu starts the spinner
     * once the menu exists.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the deferred-start flag.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reuses a single Toast, so quick repeated toggles replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * SHUFFLE tints the indicator with the accent colour; SEQUENTIAL and anything else restore the
     * plain drawable with the inactive colour.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;

        switch(mode)
        {
            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable and differ only in colour: inactive for OFF, accent for ALL_TRACKS.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null)
            return;

        switch(mode)
        {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Both time setters look their view up lazily and do nothing if the layout has no such view.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * statusText is recorded even when no title view exists, so the text still goes into saved
     * state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Runs only when both the timer and the time view exist, and forces the view visible, so a
     * stopped blink never leaves the time hidden.
     */
    private void stopTitleBlink()
    {
        if (this.blinkTimer != null && this.currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final String getActivityType()
    {
        return LOG_SOURCE;
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is used up
     * by updatePlaylistAdapter or onServiceConnected, whichever runs first.
     */
    private int autoPlayTrack = -1;

    /**
     * A ServiceConnection for the playback service.
     *
     * @see #updatePlaylistAdapter()
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBarAndControls();
            // Restart the blink timer if the current playlist is paused
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == PlaybackState.Paused)
                if (blinkTimer != null)
                    blinkTimer.start();

            if (playlist != null && audioService != null)
            {
                // Match the loaded playlist with the playlist associated with the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes this activity's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // When the lists match, the activity adopts the service's instance, so both
                    // work on one object, and the adapter is switched to it.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Unlike updatePlaylistAdapter, this path plays the requested track without
                // checking the service's current state.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * A ServiceConnection for the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio239628_cache.dat");
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears the bound flag and the metadataFetcher reference.
            cacheServiceBound = false;
            metadataFetcher = null;
        }
    };

}
