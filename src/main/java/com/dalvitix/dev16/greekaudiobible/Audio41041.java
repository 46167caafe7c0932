/*
 * Shows one playlist of audio tracks, controls playback through a bound AudioService, and tracks
 * downloaded copies through a bound AudioCacheService. When the track resources are not
 * expandable, onCreate builds the playlist directly from resource arrays. Otherwise it asks the
 * Audio41041_PlaylistManager service to load a saved JSON copy or expand a fresh one, and
 * PlaylistManagerReceiver adopts the result and syncs it with the player. Playback commands go out
 * as startService intents whose actions come from the service. State comes back through local
 * broadcasts and a once-per-second progress poll. onStart binds both services and registers the
 * three receivers, onStop reverses all of that, and context-menu actions run chains of dialogs,
 * permission requests and background tasks that report back through the shared fields.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control-bar buttons, for taps on playlist rows and for
 * row context menus, so all three callbacks reach the same fields. The PlaylistAdapter is built
 * with this activity passed three times.
 */
public class Audio41041 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult checks for it, and it differs from the permission request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean startupFlag = true;

    @Override
    protected final boolean isActivityEnabled() {
        return launchHelper.isEnabled( this, "none" );
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray( com.dalvitix.dev16.greekaudiobible.R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityTitle() {
        return getString( com.dalvitix.dev16.greekaudiobible.R.string.Audio41041_activity_title );
    }

    @Override
    protected final void setContentLayout() {
        setContentView( com.dalvitix.dev16.greekaudiobible.R.layout.audio_main );
    }

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.ActivityHelper launchHelper = new AndromoActivity.ActivityHelper();

    /**
     * Each receiver is non-null only while registered. onStart creates and registers it when the
     * field is null, and onStop unregisters it and nulls the field, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this task and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set only by onServiceConnected. onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind again while a connection is
     * still pending. onStop clears it together with serviceBound.
     */
    private boolean bindRequested;
    /**
     * Taken from the binder's serviceRef, so it can be null even after a connection. onStop leaves
     * it in place and onDestroy clears it. Most uses check it for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Download, delete and restart actions use it directly when
     * present and fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The playlist the RecyclerView shows. onCreate builds it, or PlaylistManagerReceiver replaces
     * it. onServiceConnected may swap in the service's own instance when both describe the same
     * playlist.
     */
    private Playlist currentPlaylist;
    /**
     * True when Playlist.isExpandable says the track resources need expansion. The playlist then
     * comes from the PlaylistManager service, is reloaded in onRestart and is saved in onStop. The
     * value survives rotation through the saved-instance Bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready. Each place
     * that acts on it clears it afterward.
     */
    private boolean restoreSelection;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item. It is non-null only after onCreateOptionsMenu kept the refresh
     * item. startRefreshing expands its action view and stopRefreshing collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a startRefreshing call made before the menu existed. onCreateOptionsMenu replays it
     * once refreshMenuItem is found, and the flag is saved across configuration changes.
     */
    private boolean progressStartPending;
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item. It is set to true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set true when a non-configuration instance is being retained and reset in every onPause.
     */
    private boolean configChangeRetained;
    /**
     * Stays -1 unless onCreate can read the default display's rotation.
     */
    private int displayRotation = -1;

    // Track info dialog
    private View trackInfoView;
    /**
     * loadTrackInfo fills these six section texts, and they are saved and restored with the
     * instance state. In onPrepareDialog a null or empty value hides that section, except for the
     * title, which falls back to a placeholder.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onPrepareDialog scrolls to it, and
     * loadTrackInfo resets it to 0 for newly loaded info.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog reads it to start the fetch, and loadTrackInfo or a cancel clears it. It is
     * parcelled into the saved Bundle, so a rotation during loading starts the fetch again.
     */
    AudioItem pendingTrackItem;

    /**
     * The running background fetch for track info. The progress dialog's cancel listener and
     * onDestroy cancel it, and loadTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;
    private TrackInfoTask trackInfoLoader;
    /**
     * True from the moment loadTrackInfo shows dialog 2 until its OK button or a cancel closes it.
     * onSaveInstanceState records it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A URL compared against live-stream item URIs in isNewMetadataUrl. A match skips the metadata
     * download. volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastInvalidHtml;
    /**
     * Passed unchanged to TrackNames.getName when share text has to fall back to a generic name.
     */
    int activeTrackIndex = -1;


    // Permission requests
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Which ringtone kind and which track position a permission flow is for. -1 means none. Every
     * path that ends a flow, whether by grant, denial, a negative button or a cancel, resets both
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * The control-bar views are looked up lazily and cached. onStop nulls titleView and seekBar so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarBackgroundColor;
    /**
     * One Toast is reused by showToast, so rapid mode toggles replace its text instead of queueing
     * more toasts.
     */
    private Toast toast = null;
    /**
     * The starting values are replaced by applyThemeColors during onCreate. Accent tints active
     * controls, and secondary tints the shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The last text given to setTrackTitle. It is saved across rotation, and several paths compare
     * it with the no_track string to decide whether a real title is showing.
     */
    private String statusText;

    // Context menu
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick, so successive ticks alternate the current-time view between
     * visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed. loadTrackInfo and onPrepareDialog post dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is consumed
     * once, by whichever of onServiceConnected or refreshPlaylistView first finds both a service
     * and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * The blink runnable only toggles the current-time view. showTitleBlink starts the timer, and
     * paused states and onDestroy stop it.
     */
    public Audio41041() {
        blinkTimer = new BlinkTimer( new Runnable() {
            public void run() {
                // currentTimeView is looked up lazily by setCurrentTime, so ticks before that
                // lookup do nothing.
                if ( currentTimeView != null ) {
                    if ( titleBlinkVisible )
                        currentTimeView.setVisibility( View.VISIBLE );
                    else
                        currentTimeView.setVisibility( View.INVISIBLE );
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        } );
    }

    /**
     * Handles the player binding. On connect it syncs the UI playlist and the service's playlist,
     * runs any pending auto-play, and refreshes the shuffle and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // The cast requires AudioService's binder to be a ServiceBinder. Any other binder type
            // throws ClassCastException here.
            ServiceBinder binder = ( ServiceBinder )service;
            audioService = ( AudioService )binder.serviceRef.get();
            serviceBound = true;
            // Runs after audioService is set, so the controls reflect the connected service right
            // away.
            refreshPlayerUi();
            // A paused track on this playlist shows a steady time instead of a blinking one.
            if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinkTimer != null )
                    blinkTimer.stop();
            }

            if ( currentPlaylist != null && audioService != null ) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // If the service has no tracks yet, it receives the UI playlist without auto-play,
                // so the control buttons have something to act on.
                if ( playingPlaylist == null || playingPlaylist.size() == 0 ) {
                    audioService.setPlaylist( currentPlaylist );
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                } else if ( currentPlaylist.isSamePlaylist( playingPlaylist ) ) {
                    currentPlaylist = playingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                    PlaylistAdapter adapter = ( PlaylistAdapter )playlistView.getAdapter();
                    if ( adapter != null ) adapter.setPlaylist( playingPlaylist );
                }

                // An explicit auto-play track takes precedence over restoreSelection. Both are
                // cleared so a later reconnect does not start playback again.
                if ( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    restoreSelection = false;
                } else if ( restoreSelection ) {
                    playTrack( 0 );
                    restoreSelection = false;
                }
            }

            // Icons are refreshed from the stored preferences, which win over the service's own
            // modes in getShuffleMode and getRepeatMode.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        // Only the flag is cleared here. bindRequested stays true, so onStart does not rebind
        // until onStop has reset both flags.
        public void onServiceDisconnected( ComponentName className ) {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache binding. On connect it passes two fixed file names to the cache service:
     * first through selectFile, then through loadAndMerge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected( ComponentName className, IBinder service ) {
            ServiceBinder binder = ( ServiceBinder )service;
            audioCacheService = ( AudioCacheService )binder.serviceRef.get();
            cacheBound = true;
            if ( audioCacheService != null ) {
                audioCacheService.selectFile( "audio_cache.dat" );
                audioCacheService.loadAndMerge( "Audio41041_cache.dat" );
            }
        }

        public void onServiceDisconnected( ComponentName className ) {
            cacheBound = false;
            // Clears trackInfoLoader on disconnect.
            trackInfoLoader = null;
        }
    };

    /**
     * Polls the service once a second while it is playing and copies the position into the seek
     * bar and the current-time label. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormat.format( position ) );
                    } else {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    // The runnable reposts itself only while the service reports playing, so a
                    // pause or stop ends the polling. onStop nulls seekBar, which also stops it at
                    // the next tick.
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressRunnable, 1000 );
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // Set-up order matters: the control bar is inflated before its buttons are looked up, and
        // the RecyclerView exists before any playlist is built or requested.
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( com.dalvitix.dev16.greekaudiobible.R.string.Audio41041_activity_title );

        // Inflate music controls
        ViewStub stub = ( ViewStub )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.music_controls );
        // -1 equals View.NO_ID, so the inflated control bar keeps the id from its own layout
        // instead of taking the stub's id.
        if ( stub != null ) {
            stub.setLayoutResource( com.dalvitix.dev16.greekaudiobible.R.layout.music_controls );
            stub.setInflatedId( -1 );
            View inflated = stub.inflate();
            if ( inflated == null ) stub.setVisibility( View.GONE );
        }

        // play button
        if ( playButton == null ) playButton = ( ImageButton )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.play );
        // Each control button gets this activity as its click listener. onClick tells them apart
        // by view id, and missing buttons are skipped.
        if ( playButton != null ) playButton.setOnClickListener( this );

        // pause button
        if ( pauseButton == null ) pauseButton = ( ImageButton )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.pause );
        if ( pauseButton != null ) pauseButton.setOnClickListener( this );

        // previous button
        ImageButton prevButton = ( ImageButton )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.prev );
        if ( prevButton != null ) prevButton.setOnClickListener( this );

        // next button
        ImageButton nextButton = ( ImageButton )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.next );
        if ( nextButton != null ) nextButton.setOnClickListener( this );

        // shuffle indicator
        ImageButton shuffleButton = ( ImageButton )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.indicator_shuffle );
        if ( shuffleButton != null ) shuffleButton.setOnClickListener( this );

        // repeat indicator
        ImageButton repeatButton = ( ImageButton )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.indicator_repeat );
        if ( repeatButton != null ) repeatButton.setOnClickListener( this );

        // Set up the list view
        playlistView = ( RecyclerView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.recycler );
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it does not re-measure itself for them.
        playlistView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        playlistView.setLayoutManager( layoutManager );

        // Becomes true when the restored state shows the info dialog was open or an info fetch was
        // pending. Such a restore asks for the cached playlist with a maximum age of 0 instead of
        // one day.
        boolean canSaveLoad;
        // Restore state on configuration change
        if ( savedInstanceState != null ) {
            // Every key read here must match a key written in onSaveInstanceState. A missing key
            // yields null, false or the given default.
            canSaveLoad = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = canSaveLoad;
            lastInvalidHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = ( AudioItem )savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackItem != null ) canSaveLoad = true;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            // The saved title is written back through setTrackTitle, which also looks up the title
            // view again.
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            progressStartPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else
            canSaveLoad = false;

        // Auto play a track based on Intent Extra
        restoreSelection = false;
        // The auto-play extra is read only on a fresh launch. A recreated activity does not replay
        // the track it started earlier.
        final Intent intent = getIntent();
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // If the PlaylistManager is idle, the playlist source is decided now. Otherwise a load or
        // expansion is already running, and its broadcast will deliver the playlist.
        if ( !Audio41041_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable( this, com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_types, com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_files );
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // A fresh launch gives 86400000 ms, which is 24 × 60 × 60 × 1000, or one day. A
                // restore that had the info dialog open or a fetch pending gives 0. The manager
                // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                long maxAge = showingTrackInfo || canSaveLoad ? 0L : 86400000L;
                loadPlaylistFromCache( maxAge );
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, so it
                // needs no broadcast round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
                playlistExpander.path = "Audio41041/playlist_351623_214224_41041";
                Playlist.PlaylistExpander trackExpander = playlistExpander
                        .addTracks( this,
                                com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_files,
                                com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_titles,
                                com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_descriptions,
                                com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_types );
                // Stored shuffle and repeat modes are applied up front. The id is the activity
                // class name, the same value expandPlaylist uses.
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                currentPlaylist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch the expandable flag is recomputed here, because no Bundle supplied
            // it.
            if ( savedInstanceState == null )
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this, com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_types, com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_files );
            // The refresh spinner is shown only while an expansion is running, not during a plain
            // load.
            if ( Audio41041_PlaylistManager.isExpanding( this ) )
                // Playlist Expansion in progress
                startRefreshing();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Ads
        AdHelper.loadAd( this, ( LinearLayout )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.contentAdLayout ) );

        // Screen orientation detection
        WindowManager windowManager = ( WindowManager )getSystemService( Context.WINDOW_SERVICE );
        // Stores the current display rotation in displayRotation. Without a default display the
        // field stays -1.
        Display display = windowManager.getDefaultDisplay();
        if ( display != null ) displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors( -1 );
    }

    /**
     * Colours the control bar. An argument of -1 means "derive the accent from the toolbar theme's
     * text colour", so opaque white, whose int value is -1, cannot be passed as an explicit
     * colour. The secondary colour is derived from the accent when the toolbar theme attribute
     * resolves, and otherwise equals the accent.
     */
    private void applyThemeColors( int newAccentColor ) {
        if ( newAccentColor == -1 ) {
            int id = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
            if ( id != 0 ) {
                accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, id ) );
            }
        } else
            accentColor = newAccentColor;

        secondaryColor = accentColor;
        int id = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
        if ( id != 0 ) {
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, id ), accentColor );
        }

        // Play, pause, previous, next and the time and title texts use the accent. The shuffle and
        // repeat indicators start in the secondary colour, and updateShuffleIcon and
        // updateRepeatIcon switch them to the accent when their mode is active.
        ImageView playView = ( ImageView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.play );
        if ( playView != null )
            playView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        ImageView pauseView = ( ImageView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.pause );
        if ( pauseView != null )
            pauseView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        TextView titleView = ( TextView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.track_title );
        if ( titleView != null )
            titleView.setTextColor( accentColor );
        TextView currentTimeView = ( TextView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.time_current );
        if ( currentTimeView != null )
            currentTimeView.setTextColor( accentColor );
        ImageView previousView = ( ImageView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.prev );
        if ( previousView != null )
            previousView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        ImageView nextView = ( ImageView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.next );
        if ( nextView != null )
            nextView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        ImageView shuffleView = ( ImageView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.indicator_shuffle );
        if ( shuffleView != null )
            shuffleView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        ImageView repeatView = ( ImageView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.indicator_repeat );
        if ( repeatView != null )
            repeatView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        TextView totalTimeView = ( TextView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.time_total );
        if ( totalTimeView != null )
            totalTimeView.setTextColor( accentColor );
    }

    @Override
    protected final void applyColors( int bgColor, int titleColor ) {
        // A background of -1 leaves the control bar's background unchanged. The title colour
        // always passes through, where -1 means the theme colour.
        if ( bgColor != -1 ) {
            toolbarBackgroundColor = bgColor;
            LinearLayout parentLayout = ( LinearLayout )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.music_controls );
            if ( parentLayout != null )
                parentLayout.setBackgroundColor( toolbarBackgroundColor );
        }
        applyThemeColors( titleColor );
    }

    static private String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a preference change made elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType( this );

        // Bind UI to AudioService
        if ( !serviceBound && !bindRequested ) {
            // Both services are bound together, and onStop unbinds both together. BIND_AUTO_CREATE
            // starts a service if it is not already running. PLAYER_TYPE 0 is sent with the player
            // binding.
            bindRequested = true;
            Intent objIntent = new Intent( "com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class );
            objIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0 );
            bindService( objIntent, playerConnection, Context.BIND_AUTO_CREATE );
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach them.
        if ( audioServiceReceiver == null ) {
            IntentFilter audioFilter = new IntentFilter( "com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED" );
            audioFilter.addAction( "com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioFilter.addAction( "com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED" );
            audioFilter.addAction( "com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED" );
            audioFilter.addAction( "com.dalvitix.dev16.greekaudiobible.broadcast.ERROR" );
            audioFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver( audioServiceReceiver, audioFilter );
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter ringtoneFilter = new IntentFilter( "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                localBroadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter plFilter = new IntentFilter( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            plFilter.addAction( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            plFilter.addAction( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            plFilter.addAction( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            plFilter.addAction( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.ERROR" );
            plFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver( playlistManagerReceiver, plFilter );
        }

        // Brings the controls in line with whatever audioService holds at this moment. A null
        // service, or one playing another playlist, shows the idle "no track" state.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart. An EXPANDED status expands again, a
        // SAVED status reloads from the file with the one-day limit, and any other status does
        // nothing.
        if ( playlistExpandable ) {
            AdHelper.refresh();

            PlaylistStatus status = Audio41041_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylistFromCache( 86400000L );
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

        // For onSaveInstanceState / onRestoreInstanceState:
        savePlaybackState();

        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change retains state.
        configChangeRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadAd( this, ( LinearLayout )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.contentAdLayout ) );
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written back only when the manager is not already saving or expanding.
        if ( playlistExpandable && !Audio41041_PlaylistManager.isSavingOrExpanding( this ) ) savePlaylist();

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinds when bound or while the bind is pending. bindRequested is reset together with
        // serviceBound, so onStart binds again.
        if ( serviceBound || bindRequested ) {
            // The player connection is unbound first, then the cache connection. After this,
            // onStart binds both again from scratch.
            unbindService( playerConnection );
            unbindService( cacheConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Dropping these references makes refreshPlayerUi and setTrackTitle look them up again.
        // With seekBar null, progressRunnable stops reposting.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any pending start, so a later menu creation
        // does not replay it.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Stops a running info fetch so its callback does not act on a destroyed activity. The
        // pending item is dropped as well.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        if ( blinkTimer != null )
            blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change. onPause resets the
        // mark.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        super.onSaveInstanceState( savedInstanceState );
        // The item is written only when present. onCreate reads a missing key as null and then
        // does not restart a fetch.
        if ( pendingTrackItem != null ) savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        savedInstanceState.putString( "LastBad7Html", lastInvalidHtml );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is taken from the live dialog only while it is showing. Otherwise the
        // key is not written, and onCreate falls back to 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
        savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressStartPending );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedInstanceState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Starts a full expansion in the PlaylistManager service. An empty expander carrying path,
     * modes and id is stored through the static setCurrentPlaylist before startService, so the
     * service finds it when the intent arrives. The intent carries the four resource-array ids,
     * the JSON file name and a save-after-expanding flag. Completion arrives as PLAYLIST_EXPANDED,
     * or as ERROR with ERROR_EXPANDING, and both stop the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio41041_PlaylistManager.class );
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.path = "Audio41041/playlist_351623_214224_41041";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio41041_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );
        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_files );
        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_titles );
        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_descriptions );
        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dalvitix.dev16.greekaudiobible.R.array.Audio41041_track_types );
        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41041_playlist.json" );
        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshing();
    }


    /**
     * The first call creates the adapter, and later calls swap in currentPlaylist. It then
     * restores the saved scroll position and, when a service is connected, carries out any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if ( playlistView == null ) return;

        //noinspection ConstantConditions
        if ( playlistView.getAdapter() == null ) {
            playlistView.setAdapter( new PlaylistAdapter( this, this, this, currentPlaylist, com.dalvitix.dev16.greekaudiobible.R.layout.audio_list_row_audio41041 ) );
        } else {
            PlaylistAdapter adapter = ( PlaylistAdapter )playlistView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist( currentPlaylist );
        }

        // "listIndex" is the first fully visible row saved by savePlaybackState. It defaults to 0.
        SharedPreferences undoPrefs = getPreferences( Context.MODE_PRIVATE );
        if ( undoPrefs != null ) {
            int index = undoPrefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( index );
        }

        // Start playing if necessary
        if ( currentPlaylist != null && audioService != null ) {
            // The auto-play index is consumed even when the service is busy, so it fires at most
            // once.
            if ( autoPlayTrack >= 0 ) {
                boolean sameAs = currentPlaylist.isSamePlaylist( audioService.getPlaylist() );
                // && binds tighter than ||, so this reads "stopped, or paused on a different
                // playlist". Paused on this same playlist does not restart, which keeps the paused
                // position.
                if ( audioService.isStopped() || audioService.isPaused() && !sameAs ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else if ( restoreSelection ) {
                boolean sameAs = currentPlaylist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !sameAs ) {
                    playTrack( 0 );
                }
            } else
                return;
            // Reached only after one of the two branches above ran. With neither pending, the
            // method returned before this line.
            restoreSelection = false;
        }

    }

    @Override
    public final void onItemClick( int position ) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if ( position < 0 ) return;

        playTrack( position );

        // Analytics
        String event = getEventName();
        String name = getString( com.dalvitix.dev16.greekaudiobible.R.string.Audio41041_activity_title );
        Analytics.logEvent( "Audio", "Play", "Audio41041" );
    }

    private void playTrack( int trackIndex ) {
        // The UI playlist's index moves first, even if the method returns below for lack of a
        // service.
        if ( currentPlaylist != null )
            currentPlaylist.setCurrentIndex( trackIndex );

        // The item is fetched through the adapter. With no adapter, no item or no service, nothing
        // is sent to the service.
        PlaylistAdapter adapter = ( PlaylistAdapter )playlistView.getAdapter();
        AudioItem item = adapter != null ? ( AudioItem )adapter.getItem( trackIndex ) : null;
        if ( item == null || audioService == null )
            return;

        // The service always receives the UI playlist before the play intent, so TRACK_INDEX
        // refers to these tracks. Auto-play is turned off.
        audioService.setPlaylist( currentPlaylist );
        audioService.startPosition = 0;
        audioService.setAutoPlay( false );

        // The play action and service class come from the bound service instance, and the track
        // index travels as an extra.
        Intent intent = new Intent( audioService.getPlayAction(), null, Audio41041.this, audioService.getClass() );
        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex );
        startService( intent );
        titleView = null; // will be updated when intent returns
        // When not yet bound, the same intent is used to bind. onServiceConnected then refreshes
        // the UI, and bindRequested stops onStart from binding twice.
        if ( !serviceBound ) {
            bindRequested = true;
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * A named preference file holding REPEAT_MODE and PLAYLIST_MODE. The scroll and track state
     * saved by savePlaybackState go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the UI playlist, the icon and the
     * preferences. commit() writes synchronously. The toast shows only for a non-empty message.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toast ) {
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );
        if ( currentPlaylist != null )
            currentPlaylist.repeatMode = repeatMode;
        updateRepeatIcon( repeatMode );

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if ( editor != null ) {
            editor.putString( "REPEAT_MODE", repeatMode.name() );
            editor.commit();
        }

        if ( toast != null && toast.length() > 0 ) {
            showToast( toast );
        }
    }

    /**
     * Shuffles the UI playlist when SHUFFLE is chosen. The service's playlist is shuffled
     * separately only when it is not the same playlist as currentPlaylist. Choosing SEQUENTIAL
     * only changes the mode fields, and no tracks are reordered here.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toast ) {
        if ( currentPlaylist != null ) {
            currentPlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                currentPlaylist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is skipped when it is the same playlist as currentPlaylist, which
            // was already shuffled above.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                if ( currentPlaylist != null ? !servicePlaylist.isSamePlaylist( currentPlaylist ) : true )
                    servicePlaylist.shuffle();
        }
        updateShuffleIcon( shuffleMode );

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if ( editor != null ) {
            editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
            editor.commit();
        }

        if ( toast != null && toast.length() > 0 )
            showToast( toast );
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        // The default is OFF when nothing is stored. valueOf throws IllegalArgumentException if
        // the stored text is not a RepeatMode constant name.
        repeatMode = prefs != null ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
        // The fallback chain runs only when no preference file could be obtained. It tries the UI
        // playlist, then the service, then OFF.
        if ( repeatMode == null ) {
            if ( currentPlaylist != null )
                repeatMode = currentPlaylist.repeatMode;
            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode;
        SharedPreferences prefs = getPrefs();
        // Same as getRepeatMode: the default is SEQUENTIAL, an unknown stored name throws, and the
        // playlist-then-service fallback applies only without a preference file.
        playlistMode = prefs != null ? Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
        if ( playlistMode == null ) {
            if ( currentPlaylist != null )
                playlistMode = currentPlaylist.shuffleMode;
            else if ( audioService != null )
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private void savePlaybackState() {
        if ( layoutManager == null ) return;

        // NO_POSITION (-1), returned when no row is fully visible, is stored as 0.
        int curSel = layoutManager.findFirstCompletelyVisibleItemPosition();
        if ( curSel == RecyclerView.NO_POSITION )
            curSel = 0;

        // Save current list position to shared preferences
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        // Besides the scroll row, the playlist's playback state name and current index are stored
        // when a playlist exists.
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if ( editor != null ) {
            editor.putInt( "listIndex", curSel );
            if ( currentPlaylist != null ) {
                editor.putString( "playerState", currentPlaylist.playbackState.name() );
                editor.putInt( "currentTrack", currentPlaylist.getCurrentIndex() );
            }
            editor.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( com.dalvitix.dev16.greekaudiobible.R.menu.audio_list_options_menu, menu );
        // When visible, share is forced into the action bar with its icon. Otherwise the item is
        // removed from the menu.
        if ( shareMenuVisible ) {
            MenuItem shareItem = menu.findItem( com.dalvitix.dev16.greekaudiobible.R.id.share );
            if ( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null ) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( com.dalvitix.dev16.greekaudiobible.R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( com.dalvitix.dev16.greekaudiobible.R.id.share );
        }

        // Only playlists that can be refreshed keep the refresh item. A spinner request made
        // before the menu existed is replayed here.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( com.dalvitix.dev16.greekaudiobible.R.id.refresh );
            if ( progressStartPending ) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( com.dalvitix.dev16.greekaudiobible.R.id.refresh );
        }

        // Passes the inflater and menu on to the base class's createOptionsMenu.
        return super.createOptionsMenu( inflater, menu );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem subMenu = menu.findItem( com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode );
        if ( subMenu != null ) {
            SubMenu submenu = subMenu.getSubMenu();
            if ( submenu != null ) {
                // true here means sequential, which maps to the "off" radio item.
                boolean shuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem shuffleItem = submenu.findItem( shuffle ? com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_off : com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_on );
                if ( shuffleItem != null ) shuffleItem.setChecked( true );
            }
        }
        MenuItem repeatItem = menu.findItem( com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode );
        if ( repeatItem != null ) {
            SubMenu submenu = repeatItem.getSubMenu();
            if ( submenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_off;
                switch ( repeatMode ) {
                case ONE_TRACK:
                    resId = com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatSubItem = submenu.findItem( resId );
                if ( repeatSubItem != null ) repeatSubItem.setChecked( true );
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;

        // Handle item selection
        switch ( item.getItemId() ) {

        // Saves the scroll state, then starts a full expansion. PLAYLIST_EXPANDED later replaces
        // the playlist and stops the spinner.
        case com.dalvitix.dev16.greekaudiobible.R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            // Analytics
            String event = getEventName();
            String name = getString( com.dalvitix.dev16.greekaudiobible.R.string.Audio41041_activity_title );
            Analytics.logEvent( "Audio", "Refresh", "Audio41041" );
            Analytics.logAction( "Audio", "Refresh", null );
            handled = true;
            break;

        // Only shows the "no current track" message.
        case com.dalvitix.dev16.greekaudiobible.R.id.goto_current_track:
            handled = true;
            Toast.makeText( this, com.dalvitix.dev16.greekaudiobible.R.string.no_current_track, Toast.LENGTH_LONG ).show();
            break;

        // The shuffle items leave handled false, so the base class also receives them after the
        // mode changes.
        case com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_off:
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            break;

        case com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_on:
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            break;

        // The repeat items act and count as handled only when a playlist exists. Otherwise the
        // base class receives them.
        case com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_off:
            if ( currentPlaylist != null ) {
                handled = true;
                setRepeatMode( Playlist.RepeatMode.OFF, null );
            }
            break;

        case com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_single:
            if ( currentPlaylist != null ) {
                handled = true;
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
            }
            break;

        case com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_all:
            if ( currentPlaylist != null ) {
                handled = true;
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
            }
            break;

        // Sends the stop action to the service when one is connected.
        case com.dalvitix.dev16.greekaudiobible.R.id.stop:
            if ( audioService != null ) {
                startService( new Intent( audioService.getStopAction(), null, Audio41041.this, audioService.getClass() ) );
            }
            handled = true;
            break;

        // Share text is chosen in priority order: the service's now-playing text plus the URI of a
        // remote current item, then the UI playlist's current item, then a generic name from
        // TrackNames. For example, service text "Track A" for a remote item gives listening_to
        // applied to "Track A", followed by a space and the item's URI.
        case com.dalvitix.dev16.greekaudiobible.R.id.share:
            String text = "";
            // Get current track from playing service:
            if ( audioService != null && audioService.hasTrack() ) {
                // The no_track placeholder is not shared as a title.
                String trackTitle = audioService.getNowPlayingText();
                if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( com.dalvitix.dev16.greekaudiobible.R.string.no_track ) ) )
                    text = getString( com.dalvitix.dev16.greekaudiobible.R.string.listening_to, trackTitle );
                AudioItem audioItem = audioService.getCurrentItem();
                if ( audioItem != null && audioItem.isRemote() ) {
                    if ( text.length() > 0 ) text = text + " ";
                    text = text + audioItem.uri;
                }
            }
            // Get current track from UI playlist:
            else if ( currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1 ) {
                // Used only when the service has no track, and only if the UI playlist has a
                // current index.
                text = getNowPlayingText( currentPlaylist.getCurrentItem() );
            }
            if ( text.length() == 0 )
                text = getString( com.dalvitix.dev16.greekaudiobible.R.string.listening_to, TrackNames.getName( this, activeTrackIndex ) );

            Intent intent = new Intent( Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, text );
            startActivity( intent );

            handled = true;
            break;
        }
        // Unhandled items, and the shuffle items, go on to the base class.
        return handled || super.onOptionsItemSelected( item );
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both sides exist and the service plays the same playlist as the UI. Other
        // methods use this test before sending playback commands or showing progress.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Encodes each entry as group id = action and item id = row position, and
     * onContextItemSelected decodes both. Invalid positions get no menu.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        if ( currentPlaylist == null || !currentPlaylist.isValidIndex( position ) )
            return;

        AudioItem contextItem = currentPlaylist.getItem( position );
        if ( contextItem != null ) {
            menu.setHeaderTitle( contextItem.title );
            // Group 6 opens the track-info flow. It is added only when the item could be read.
            menu.add( 6, position, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_track_info );
        } else {
            menu.setHeaderTitle( com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_title );
        }

        // The ringtone entry also requires a phone radio, or a missing TelephonyManager, which
        // isTelephonyAvailable counts as available.
        if ( ringtoneEnabled && isTelephonyAvailable() )
            menu.add( 1, position, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_ringtone );
        if ( notificationEnabled )
            menu.add( 2, position, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_notification_sound );
        if ( alarmEnabled )
            menu.add( 3, position, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_alarm_sound );
        if ( shareEnabled ) {
            menu.add( 4, position, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_share );
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // The item id carries the row position. -1 marks an entry that did not come from this
        // menu.
        int position = item.getItemId();
        if ( position == -1 ) return super.onContextItemSelected( item );
        AudioItem audioItem;
        int requestId;

        // onCreateItemContextMenu adds groups 1 to 4 and 6. Groups 11 to 19 are handled as well,
        // though that method does not add them.
        switch ( item.getGroupId() ) {
        // Groups 14 and 15 both play the row's track and log the same event.
        case 14:
            playTrack( position );

            // Analytics
            String event = getEventName();
            String name = getString( com.dalvitix.dev16.greekaudiobible.R.string.Audio41041_activity_title );
            Analytics.logEvent( "Audio", "Play", "Audio41041" );
            break;

        case 15:
            playTrack( position );

            // Analytics
            event = getEventName();
            name = getString( com.dalvitix.dev16.greekaudiobible.R.string.Audio41041_activity_title );
            Analytics.logEvent( "Audio", "Play", "Audio41041" );
            break;

        // Pause, stop and restart act only when the service plays this playlist and the position
        // is valid. The pause and stop intents do not carry the position.
        case 16: // Pause
            if ( audioService != null && currentPlaylist != null ) {
                boolean playingCurrent = currentPlaylist.isSamePlaylist( audioService.getPlaylist() ) && currentPlaylist.isValidIndex( position );
                if ( playingCurrent ) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                    startService( new Intent( audioService.getPauseAction(), null, Audio41041.this, audioService.getClass() ) );
                }
            }
            break;

        case 17: // Stop
            if ( audioService != null && currentPlaylist != null ) {
                boolean playingCurrent = currentPlaylist.isSamePlaylist( audioService.getPlaylist() ) && currentPlaylist.isValidIndex( position );
                if ( playingCurrent ) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                    startService( new Intent( audioService.getStopAction(), null, Audio41041.this, audioService.getClass() ) );
                }
            }
            break;

        // Restart seeks the playing track to 0 and resets its cached progress. For a track that is
        // not playing, only the cached progress is reset. The list is refreshed when anything
        // changed.
        case 18: // Restart
            if ( audioService != null && currentPlaylist != null ) {
                boolean playingCurrent = currentPlaylist.isSamePlaylist( audioService.getPlaylist() ) && currentPlaylist.isValidIndex( position );
                boolean update = true;
                if ( playingCurrent ) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                    audioService.seekTo( 0 );
                    if (audioCacheService != null)
                        audioCacheService.setProgress( currentPlaylist.getUri( position ), 0 );
                } else if (audioCacheService != null)
                    audioCacheService.setProgress( currentPlaylist.getUri( position ), 0 );
                else
                    update = false;
                if ( update ) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
            }
            break;

        // Download then play. Local items and live streams are ignored. A play PendingIntent is
        // built with the track index, playlist id, manager prefix, an optional title and a nested
        // PendingIntent that reloads the playlist file. The download then goes through the bound
        // cache service, or through a DOWNLOAD intent with AUTOPLAY set when the cache service is
        // not bound.
        case 11:
            if ( currentPlaylist != null ) {
                AudioItem dnlItem = currentPlaylist.getItem( position );
                if ( dnlItem == null || !dnlItem.isRemote() || dnlItem.type.isLiveStream() )
                    return true;
                // Distinct request codes from IdGenerator keep the two PendingIntents apart. The
                // system would otherwise return an existing PendingIntent for an equal intent with
                // the same code.
                requestId = IdGenerator.next();
                Playlist playlist = currentPlaylist;
                String title = dnlItem.title;
                Intent playIntent = new Intent( "com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class );
                playIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position );
                playIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0 );
                if ( playlist != null )
                    playIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", playlist.id );
                playIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41041_PlaylistManager.getActionPrefix() );
                if ( title != null && !title.isEmpty() )
                    playIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.TITLE", title );
                Intent loadIntent = Audio41041_PlaylistManager.createLoadIntent( this, "Audio41041_playlist.json" );
                playIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
                PendingIntent pendingIntent = PendingIntent.getService( this, requestId, playIntent, 0 );
                if ( pendingIntent != null ) {
                    if ( audioCacheService != null )
                        audioCacheService.startDownload( dnlItem.uri, false, true, pendingIntent );
                    else {
                        Intent objIntent = new Intent( "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        objIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", dnlItem.uri );
                        objIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true );
                        objIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingIntent );
                        startService( objIntent );
                    }

                    // Analytics
                    event = getEventName();
                    name = getString( com.dalvitix.dev16.greekaudiobible.R.string.Audio41041_activity_title );
                    Analytics.logEvent( "Audio", "Play", "Audio41041" );
                } else {
                    Toast.makeText( this, com.dalvitix.dev16.greekaudiobible.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                }
            }
            break;

        // Download only, with the same remote, non-live filter and the same fallback to a DOWNLOAD
        // intent, this time with AUTOPLAY false.
        case 12:
            if ( currentPlaylist != null ) {
                AudioItem dnlItem = currentPlaylist.getItem( position );
                if ( dnlItem == null || !dnlItem.isRemote() || dnlItem.type.isLiveStream() )
                    return true;

                if ( audioCacheService != null )
                    audioCacheService.requestDownload( dnlItem.uri );
                else {
                    Intent objIntent = new Intent( "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                    objIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", dnlItem.uri );
                    objIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false );
                    startService( objIntent );
                }
            }
            break;

        // Cancelling a download needs the bound cache service. Without it nothing happens.
        case 13:
            if ( currentPlaylist != null && audioCacheService != null ) {
                AudioItem dnlItem = currentPlaylist.getItem( position );
                if ( dnlItem != null )
                    audioCacheService.cancelDownload( dnlItem.uri );
            }
            break;

        // Deletes the cached file through the bound service, or through a DELETE intent when it is
        // not bound.
        case 19:
            if ( currentPlaylist != null ) {
                audioItem = currentPlaylist.getItem( position );
                if ( audioItem != null ) {
                    if ( audioCacheService != null )
                        audioCacheService.deleteFile( audioItem.uri );
                    else {
                        Intent objIntent = new Intent( "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                        objIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri );
                        startService( objIntent );
                    }
                }
            }
            break;

        // Groups 1 to 3 set the track as ringtone, notification or alarm sound. When system
        // settings are writable, the storage-permission step runs next. Otherwise the
        // write-settings screen is requested first, and onActivityResult resumes the chain.
        case 1:
            if ( ringtoneEnabled ) {
                if ( canWriteSettings() ) {
                    requestRingtonePermission( REQUEST_RINGTONE, position );
                } else {
                    requestWriteSettingsPermission( REQUEST_RINGTONE, position );
                }
            }
            break;

        case 2:
            if ( notificationEnabled ) {
                if ( canWriteSettings() ) {
                    requestRingtonePermission( REQUEST_NOTIFICATION, position );
                } else {
                    requestWriteSettingsPermission( REQUEST_NOTIFICATION, position );
                }
            }
            break;

        case 3:
            if ( alarmEnabled ) {
                if ( canWriteSettings() ) {
                    requestRingtonePermission( REQUEST_ALARM, position );
                } else {
                    requestWriteSettingsPermission( REQUEST_ALARM, position );
                }
            }
            break;

        // Shares the tapped row's text, not the track that is playing.
        case 4:
            if ( shareEnabled ) {
                Intent shareIntent = null;

                if ( currentPlaylist != null ) {
                    audioItem = currentPlaylist.getItem( position );
                    if ( audioItem != null ) {
                        String title = getNowPlayingText( audioItem );
                        if ( title.length() == 0 ) {
                            title = getString( com.dalvitix.dev16.greekaudiobible.R.string.listening_to, TrackNames.getName( this, activeTrackIndex ) );
                        }
                        shareIntent = new Intent( Intent.ACTION_SEND );
                        shareIntent.setType( "text/plain" );
                        shareIntent.putExtra( Intent.EXTRA_TEXT, title );
                    } else {
                        Toast.makeText( this, com.dalvitix.dev16.greekaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText( this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

                if ( shareIntent != null ) startActivity( shareIntent );
            }
            break;

        // Stores the item and shows progress dialog 3. Its onPrepareDialog starts the actual
        // fetch.
        case 6:
            if ( currentPlaylist != null ) {
                AudioItem infoItem = currentPlaylist.getItem( position );
                if ( infoItem != null ) {
                    infoItem.type.isLiveStream();
                    pendingTrackItem = infoItem;
                    showDialog( 3 );
                }
            }
            break;

        default:
            return super.onContextItemSelected( item );
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    /**
     * Final step of the ringtone chain. It records the pending kind and track, then asks for
     * external-storage write permission, with a rationale dialog first when the system suggests
     * one. When already granted it calls setRingtone at once with type 4, 2 or 1 and clears the
     * pending state.
     */
    private void requestRingtonePermission( int type, final int position ) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                String message = getString( com.dalvitix.dev16.greekaudiobible.R.string.file_save_permission_request );
                DialogInterface.OnClickListener onClickYesNo = new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        switch ( id ) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                            // pendingPermissionType is read at click time, so the request code is
                            // the kind stored when the dialog opened.
                            ActivityCompat.requestPermissions( Audio41041.this, permissions, pendingPermissionType );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showMessageDialog( message, onClickYesNo, onCancel );
            } else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The kind doubles as the request code, so onRequestPermissionsResult knows which
                // sound to set.
                ActivityCompat.requestPermissions( Audio41041.this, permissions, type );
            }
        } else {
            switch ( type ) {
            case REQUEST_ALARM:
                setRingtone( position, 4 );
                break;
            case REQUEST_NOTIFICATION:
                setRingtone( position, 2 );
                break;
            case REQUEST_RINGTONE:
                setRingtone( position, 1 );
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showMessageDialog( String message,
                                    DialogInterface.OnClickListener onClickYesNo,
                                    DialogInterface.OnCancelListener onCancel ) {
        // The same click listener serves both buttons and tells them apart by the button id.
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder( this );
        dialogBuilder.setMessage( message )
                .setPositiveButton( android.R.string.ok, onClickYesNo )
                .setNegativeButton( android.R.string.cancel, onClickYesNo )
                .setOnCancelListener( onCancel );
        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // A grant sets the pending track as the matching sound type. A denial, or an empty result
        // array from an interrupted request, sets nothing.
        switch ( requestCode ) {
        case REQUEST_ALARM:
            if ( ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                setRingtone( pendingPermissionTrack, 4 );
            }
            break;

        case REQUEST_NOTIFICATION:
            if ( ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                setRingtone( pendingPermissionTrack, 2 );
            }
            break;

        case REQUEST_RINGTONE:
            if ( ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) ) {
                setRingtone( pendingPermissionTrack, 1 );
            }
            break;

        default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        // The pending state is cleared on every result, including codes passed on to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the pending kind and track, then offers to open the system screen for this package's
     * write-settings grant. The answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission( int type, final int position ) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        String message = getString( com.dalvitix.dev16.greekaudiobible.R.string.write_settings_permission_request );
        DialogInterface.OnClickListener onClickYesNo = new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int id ) {
                switch ( id ) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                    intent.setData( Uri.parse( "package:com.dalvitix.dev16.greekaudiobible" ) );
                    startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showMessageDialog( message, onClickYesNo, onCancel );
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime grant for writing settings, so it is
        // reported as allowed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    /**
     * Finishes a track-info fetch. The task and pending item are cleared at once. The UI work is
     * posted to the handler: it removes progress dialog 3, builds the section texts from the item
     * and optional scInfo, and shows dialog 2.
     */
    void loadTrackInfo( final AudioItem item, final ShoutcastInfo scInfo ) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if ( handler != null ) {
            handler.post( new Runnable() {
                public void run() {
                    removeDialog( 3 );

                    // scInfo is compared by reference with ShoutcastInfo.empty(), so only a
                    // non-empty result adds the stream sections.
                    if ( scInfo != null && scInfo != ShoutcastInfo.empty() ) {
                        String lineSeparator = System.getProperty( "line.separator" );
                        // A song title is appended after a blank line. For example, item title "A"
                        // and song "B" give "A", two separators, then "B".
                        if ( scInfo.getSongTitle().length() > 0 )
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + scInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status selects the "online" text. The remaining lines format
                        // listener counts and bitrate through string resources.
                        String strOnline = scInfo.status != 0 ? getString( com.dalvitix.dev16.greekaudiobible.R.string.metadata_status_online ) : getString( com.dalvitix.dev16.greekaudiobible.R.string.metadata_status_offline );
                        trackInfoShoutcast = strOnline + lineSeparator +
                                getString( com.dalvitix.dev16.greekaudiobible.R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners ) + lineSeparator +
                                getString( com.dalvitix.dev16.greekaudiobible.R.string.metadata_peak_listeners, scInfo.peakListeners ) + lineSeparator +
                                getString( com.dalvitix.dev16.greekaudiobible.R.string.metadata_max_listeners, scInfo.maxListeners ) + lineSeparator +
                                getString( com.dalvitix.dev16.greekaudiobible.R.string.metadata_bitrate, scInfo.bitrate );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so those dialog sections
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the dialog only while
                    // this flag is true.
                    showingTrackInfo = true;

                    showDialog( 2 );

                    if ( isNewMetadataUrl( item.uri ) )
                        Analytics.logAction( "Audio", "Show Track Info", "Valid 7.html" );
                    else
                        Analytics.logAction( "Audio", "Show Track Info", "Invalid 7.html" );
                }
            } );
        }
    }

    private boolean isNewMetadataUrl( String url ) {
        // True for any non-null URL that differs from lastInvalidHtml. While lastInvalidHtml is
        // null, every non-null URL counts as new.
        return url != null && !url.equals( lastInvalidHtml );
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        switch ( id ) {
        // Dialog 2 is the track-info view. Its OK button and its cancel both clear
        // showingTrackInfo, so a rotation afterward does not reopen it.
        case 2: {
            LayoutInflater inf = LayoutInflater.from( this );
            trackInfoView = inf.inflate( com.dalvitix.dev16.greekaudiobible.R.layout.audio_track_info, null );
            dialog = new android.support.v7.app.AlertDialog.Builder( this )
                    .setTitle( com.dalvitix.dev16.greekaudiobible.R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int id ) {
                            showingTrackInfo = false;
                        }
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            showingTrackInfo = false;
                        }
                    } )
                    .create();
            break;
        }
        // Dialog 3 is the indeterminate "getting info" spinner. Cancelling it cancels the fetch.
        // removeDialog discards the cached instance, so the next showDialog(3) builds and prepares
        // it again.
        case 3: {
            dialog = new ProgressDialog( this );
            ( ( ProgressDialog )dialog ).setMessage( getString( com.dalvitix.dev16.greekaudiobible.R.string.getting_track_info ) );
            ( ( ProgressDialog )dialog ).setIndeterminate( true );
            ( ( ProgressDialog )dialog ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                public void onCancel( DialogInterface dialog ) {
                    if ( trackInfoTask != null ) {
                        trackInfoTask.cancel( true );
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog( 3 );
                    }
                }
            } );
            break;
        }
        default:
            dialog = super.onCreateDialog( id );
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        if ( id == 2 ) {
            // Nothing is filled unless the info was produced by loadTrackInfo and the view was
            // inflated.
            if ( !showingTrackInfo || trackInfoView == null ) return;

            TextView titleText = ( TextView )trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.title_text );
            if ( titleText != null ) {
                // An empty title falls back to the "no title" string. Every other section below is
                // shown only when its text is non-empty and is otherwise hidden along with its
                // heading and divider.
                if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                    titleText.setText( trackInfoTitle );
                else
                    titleText.setText( getString( com.dalvitix.dev16.greekaudiobible.R.string.track_has_no_title ) );
            }

            View artistHeading = trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.artist_heading );
            View artistLine = trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.artist_line );
            TextView artistText = ( TextView )trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.artist_text );
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                if ( artistHeading != null )
                    artistHeading.setVisibility( View.VISIBLE );
                if ( artistLine != null )
                    artistLine.setVisibility( View.VISIBLE );

                if ( artistText != null ) {
                    artistText.setText( trackInfoArtist );
                    artistText.setVisibility( View.VISIBLE );
                }
            } else {
                if ( artistHeading != null )
                    artistHeading.setVisibility( View.GONE );
                if ( artistLine != null )
                    artistLine.setVisibility( View.GONE );

                if ( artistText != null )
                    artistText.setVisibility( View.GONE );
            }

            View albumHeading = trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.album_heading );
            View albumLine = trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.album_line );
            TextView albumText = ( TextView )trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.album_text );
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                if ( albumHeading != null )
                    albumHeading.setVisibility( View.VISIBLE );
                if ( albumLine != null )
                    albumLine.setVisibility( View.VISIBLE );

                if ( albumText != null ) {
                    albumText.setText( trackInfoAlbum );
                    albumText.setVisibility( View.VISIBLE );
                }
            } else {
                if ( albumHeading != null )
                    albumHeading.setVisibility( View.GONE );
                if ( albumLine != null )
                    albumLine.setVisibility( View.GONE );

                if ( albumText != null )
                    albumText.setVisibility( View.GONE );
            }

            View yearHeading = trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.year_heading );
            View yearLine = trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.year_line );
            TextView yearText = ( TextView )trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.year_text );
            if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                if ( yearHeading != null )
                    yearHeading.setVisibility( View.VISIBLE );
                if ( yearLine != null )
                    yearLine.setVisibility( View.VISIBLE );

                if ( yearText != null ) {
                    yearText.setText( trackInfoYear );
                    yearText.setVisibility( View.VISIBLE );
                }
            } else {
                if ( yearHeading != null )
                    yearHeading.setVisibility( View.GONE );
                if ( yearLine != null )
                    yearLine.setVisibility( View.GONE );

                if ( yearText != null )
                    yearText.setVisibility( View.GONE );
            }

            View shoutcastHeading = trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.shoutcast_heading );
            View shoutcastLine = trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.shoutcast_line );
            TextView shoutcastText = ( TextView )trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.shoutcast_text );
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                if ( shoutcastHeading != null )
                    shoutcastHeading.setVisibility( View.VISIBLE );
                if ( shoutcastLine != null )
                    shoutcastLine.setVisibility( View.VISIBLE );

                if ( shoutcastText != null ) {
                    shoutcastText.setText( trackInfoShoutcast );
                    shoutcastText.setVisibility( View.VISIBLE );
                }
            } else {
                if ( shoutcastHeading != null )
                    shoutcastHeading.setVisibility( View.GONE );
                if ( shoutcastLine != null )
                    shoutcastLine.setVisibility( View.GONE );

                if ( shoutcastText != null )
                    shoutcastText.setVisibility( View.GONE );
            }

            View descriptionHeading = trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.description_heading );
            View descriptionLine = trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.description_line );
            TextView descriptionText = ( TextView )trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.description_text );
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                if ( descriptionHeading != null )
                    descriptionHeading.setVisibility( View.VISIBLE );
                if ( descriptionLine != null )
                    descriptionLine.setVisibility( View.VISIBLE );

                if ( descriptionText != null ) {
                    descriptionText.setText( trackInfoDescription );
                    descriptionText.setVisibility( View.VISIBLE );

                    final ScrollView scrollView = ( ScrollView )trackInfoView.findViewById( com.dalvitix.dev16.greekaudiobible.R.id.scrollview );
                    if ( scrollView != null ) {
                        // Posted so the scroll runs after the dialog has laid out its text.
                        // Scrolling earlier would be limited by a view that has not been measured
                        // yet.
                        scrollView.post( new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo( 0, trackInfoScrollY );
                            }
                        } );
                    }
                }
            } else {
                if ( descriptionHeading != null )
                    descriptionHeading.setVisibility( View.GONE );
                if ( descriptionLine != null )
                    descriptionLine.setVisibility( View.GONE );

                if ( descriptionText != null )
                    descriptionText.setVisibility( View.GONE );
            }
        } else if ( id == 3 ) {
            // onPrepareDialog runs on every showDialog(3), including one restored after rotation,
            // so the fetch restarts from the parcelled pending item.
            final AudioItem item = pendingTrackItem;
            if ( item != null ) {
                if ( item.type.isLiveStream() ) {
                    // Live streams download stream metadata unless the URI equals lastInvalidHtml.
                    // In that case the dialog is filled at once with empty stream info.
                    if ( isNewMetadataUrl( item.uri ) ) {
                        pendingTrackItem = item;
                        Audio41041_TrackInfoLoadListener callback = new Audio41041_TrackInfoLoadListener(Audio41041.this, item);
                        MetadataTask downloader = new MetadataTask( callback );
                        trackInfoTask = downloader;
                        downloader.execute( item.uri );
                    } else
                        loadTrackInfo( item, ShoutcastInfo.empty() );

                } else {
                    pendingTrackItem = item;
                    Audio41041_TrackMetadataListener callback = new Audio41041_TrackMetadataListener(Audio41041.this, item);
                    // Items that are not assets are read by URI in FileInfoLoader. Assets are
                    // opened as file descriptors from the APK.
                    if ( !item.isAsset() ) {
                        FileInfoLoader fileInfoTask = new FileInfoLoader( callback );
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute( item.uri );
                    } else {
                        AssetInfoTask assetInfoTask = new AssetInfoTask( callback );
                        trackInfoTask = assetInfoTask;
                        try {
                            String resourcePath = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path. For
                            // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if ( folder != null && !"".equals( folder ) )
                                resourcePath = folder + "/" + resourcePath;

                            assetInfoTask.execute( getAssets().openFd( resourcePath ) );
                        } catch ( IOException exc ) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // fallback task is posted instead.
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if ( handler != null ) {
                                handler.post(new Audio41041_TrackInfoFallbackTask(Audio41041.this, item));
                            }
                        }
                    }
                }
            } else {
                // Without an item to look up, an "unavailable" task is posted instead of a fetch.
                if ( handler != null ) handler.post(new Audio41041_TrackInfoUnavailableTask(Audio41041.this));

                Analytics.logAction( "Audio", "Show Track Info", "Error (AudioItem null)" );
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if ( requestCode == REQUEST_WRITE_SETTINGS ) {
            // The grant is checked again instead of relying on the result code. If allowed and a
            // flow is pending, it moves on to the storage-permission step. Otherwise the pending
            // state is dropped.
            if ( canWriteSettings() ) {
                if ( pendingPermissionType != -1 && pendingPermissionTrack != -1 ) {
                    requestRingtonePermission( pendingPermissionType, pendingPermissionTrack );
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager tm = ( TelephonyManager )getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE, meaning no voice
        // radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that external storage is mounted, that a playlist exists and that the position is
     * valid. It rejects live streams, and ringtone type 1 also needs telephony. It then hands the
     * item, the playlist folder and the type to SetRingtoneService, which reports back through the
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone( int position, int ringtoneType ) {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
            if ( currentPlaylist != null ) {
                AudioItem audioItem = currentPlaylist.isValidIndex( position ) ? currentPlaylist.getItem( position ) : null;
                if ( audioItem != null ) {
                    if ( audioItem.type.isLiveStream() )
                        Toast.makeText( this, getString( com.dalvitix.dev16.greekaudiobible.R.string.unable_to_set_live_stream, getSetTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    else if ( isTelephonyAvailable() || ringtoneType != 1 ) {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem );
                        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder );
                        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    } else {
                        Toast.makeText( this, com.dalvitix.dev16.greekaudiobible.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText( this, com.dalvitix.dev16.greekaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, getString( com.dalvitix.dev16.greekaudiobible.R.string.unable_to_set_no_external_storage, getSetTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Maps 4, 2 and 1 to the alarm, notification and ringtone labels. Any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel( int ringtoneType ) {
        String label;
        switch ( ringtoneType ) {
        case 4:
            label = getString( com.dalvitix.dev16.greekaudiobible.R.string.alarm_sound );
            break;
        case 2:
            label = getString( com.dalvitix.dev16.greekaudiobible.R.string.notification_sound );
            break;
        case 1:
            label = getString( com.dalvitix.dev16.greekaudiobible.R.string.ringtone );
            break;
        default:
            throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
        return label;
    }

    /**
     * Builds the "listening to" text. Artist, album and year are added in parentheses,
     * comma-separated, skipping empty ones: title "T", artist "A" and year "Y" give "T (A, Y)",
     * and album "B" alone gives "T (B)". Remote items append a space and the URI. Without a title
     * only the URI is used. A null item formats an empty string into listening_to.
     */
    private String getNowPlayingText( AudioItem audioItem ) {
        String text = "";
        if ( audioItem != null ) {
            String title = audioItem.title;
            if ( title != null && title.length() > 0 ) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasArtist || hasAlbum || hasYear ) {
                    title += " (";
                    if ( hasArtist ) {
                        title += artist;
                        if ( hasAlbum ) {
                            title += ", " + album;
                            if ( hasYear )
                                title += ", " + year;
                        } else if ( hasYear )
                            title += ", " + year;
                    } else if ( hasAlbum ) {
                        title += album;
                        if ( hasYear )
                            title += ", " + year;
                    } else if ( hasYear )
                        title += year;
                    title += ")";
                }
                text = title;
                if ( audioItem.isRemote() ) {
                    text = title;
                    if ( text.length() > 0 ) text = text + " ";
                    text = text + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if ( url != null && url.length() > 0 )
                    text = audioItem.uri;
            }
        }
        return getString( com.dalvitix.dev16.greekaudiobible.R.string.listening_to, text );
    }

    @Override
    public void onClick( View v ) {
        if ( v == null ) return;
        int resId = v.getId();
        // Play resumes from the UI playlist's current index, or 0 without a playlist. The service
        // receives the UI playlist first so that index matches its tracks.
        if ( resId == com.dalvitix.dev16.greekaudiobible.R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist( currentPlaylist );
                audioService.startPosition = 0;
                Intent playIntent = new Intent( audioService.getPlayAction(), null, Audio41041.this, audioService.getClass() );
                playIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0 );
                playIntent.putExtra( "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0 );
                startService( playIntent );

                // Analytics
                String event = getEventName();
                String name = getString( com.dalvitix.dev16.greekaudiobible.R.string.Audio41041_activity_title );
                Analytics.logEvent( "Audio", "Play", "Audio41041" );
            }
        } else if ( resId == com.dalvitix.dev16.greekaudiobible.R.id.pause ) {
            if ( audioService != null ) {
                startService( new Intent( audioService.getPauseAction(), null, Audio41041.this, audioService.getClass() ) );
            }
        } else if ( resId == com.dalvitix.dev16.greekaudiobible.R.id.stop ) {
            if ( audioService != null ) {
                startService( new Intent( audioService.getStopAction(), null, Audio41041.this, audioService.getClass() ) );
            }
        } else if ( resId == com.dalvitix.dev16.greekaudiobible.R.id.prev ) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the UI playlist's cursor moves and the list redraws, with no
            // playback.
            if ( isPlayingCurrentPlaylist() )
                startService( new Intent( audioService.getPreviousAction(), null, Audio41041.this, audioService.getClass() ) );
            else if ( currentPlaylist != null ) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText( this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else if ( resId == com.dalvitix.dev16.greekaudiobible.R.id.next ) {
            if ( isPlayingCurrentPlaylist() )
                startService( new Intent( audioService.getNextAction(), null, Audio41041.this, audioService.getClass() ) );
            else if ( currentPlaylist != null ) {
                currentPlaylist.next( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText( this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else if ( resId == com.dalvitix.dev16.greekaudiobible.R.id.indicator_shuffle ) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( com.dalvitix.dev16.greekaudiobible.R.string.audio_shuffle_is_on ) );
            else
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( com.dalvitix.dev16.greekaudiobible.R.string.audio_shuffle_is_off ) );
        } else if ( resId == com.dalvitix.dev16.greekaudiobible.R.id.indicator_repeat ) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // each time.
            switch ( repeatMode ) {
            case OFF:
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( com.dalvitix.dev16.greekaudiobible.R.string.repeating_current_song ) );
                break;
            case ONE_TRACK:
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( com.dalvitix.dev16.greekaudiobible.R.string.repeating_all_songs ) );
                break;
            case ALL_TRACKS:
                setRepeatMode( Playlist.RepeatMode.OFF, getString( com.dalvitix.dev16.greekaudiobible.R.string.repeat_is_off ) );
                break;
            }
        }
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view. Before the menu
     * exists, it records the request in progressStartPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshing() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            progressStartPending = false;
        } else
            progressStartPending = true;
    }

    private void stopRefreshing() {
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );

        progressStartPending = false;
    }

    private void refreshPlayerUi() {
        // seekBar is looked up on every call, which restores it after onStop nulled it. Without a
        // seek bar nothing is updated.
        seekBar = ( SeekBar )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.seekbar );
        if ( seekBar == null ) return;

        // The idle state applies when no service is bound or the service plays another playlist.
        // Seeking is disabled, times are zeroed, the placeholder title blinks and the list
        // redraws.
        if ( audioService == null || !isPlayingCurrentPlaylist() ) {
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTime( "0:00" );
            setTotalTime( "0:00" );
            setTrackTitle( getString( com.dalvitix.dev16.greekaudiobible.R.string.no_track ) );
            showTitleBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if ( adapter != null )
                adapter.notifyDataSetChanged(); // clears playback indicator in the playlist
            return;
        }
        seekBar.setEnabled( true );

        // The seek bar's maximum is the track duration, so its progress is in the same units as
        // getPosition.
        if ( audioService.hasTrack() ) {
            seekBar.setMax( audioService.getDuration() );

            // The title is taken from the service only when no title view is cached or the status
            // is missing or the placeholder. Text set earlier by broadcasts is not overwritten.
            if ( titleView == null || statusText == null || statusText.equals( getString( com.dalvitix.dev16.greekaudiobible.R.string.no_track ) ) ) {
                String text = audioService.getNowPlayingText();
                setTrackTitle( text );
            }

            // -1 from getPosition or getDuration is shown as "0:00".
            int playPos = audioService.getPosition();
            if ( playPos != -1 ) {
                seekBar.setProgress( playPos );
                setCurrentTime( TimeFormat.format( playPos ) );
            } else {
                seekBar.setProgress( 0 );
                setCurrentTime( "0:00" );
            }

            int trackDuration = audioService.getDuration();
            if ( trackDuration != -1 ) {
                setTotalTime( TimeFormat.format( trackDuration ) );
            } else {
                setTotalTime( "0:00" );
            }

            // Starts the once-per-second polling while audio plays.
            if ( audioService.isPlaying() ) {
                seekBar.postDelayed( progressRunnable, 1000 );
            }
        } else {
            seekBar.setProgress( 0 );
        }

        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                // Only user drags seek, and only on this playlist's playback. Progress updates
                // made by code are ignored.
                if ( fromUser && audioService != null ) {
                    if ( isPlayingCurrentPlaylist() )
                        audioService.seekTo( progress );
                    setCurrentTime( TimeFormat.format( progress ) );
                }
            }

            public void onStartTrackingTouch( SeekBar seekBar ) {
            }

            public void onStopTrackingTouch( SeekBar seekBar ) {
            }
        } );

        updatePlayPauseButtons( audioService.isPlaying() );
    }

    /**
     * Asks the PlaylistManager to load the saved JSON if it is no older than the given age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromCache( long expiration ) {
        Intent intent = new Intent( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.action.LOAD", null, this, Audio41041_PlaylistManager.class );
        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41041_playlist.json" );
        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration );
        startService( intent );
    }

    private void savePlaylist() {
        Intent intent = new Intent( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.action.SAVE", null, this, Audio41041_PlaylistManager.class );
        intent.putExtra( "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41041_playlist.json" );
        // The playlist is handed over through the static setter before the SAVE intent starts, so
        // the service can find it.
        Audio41041_PlaylistManager.setCurrentPlaylist( currentPlaylist );
        startService( intent );
    }

    private void updatePlayPauseButtons( boolean playing ) {
        // Exactly one of play and pause is visible. Pause shows only when audio plays and the
        // service plays this playlist.
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if ( playButton == null ) playButton = ( ImageButton )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.play );
        if ( playButton != null ) {
            if ( playingCurrentPlaylist )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }
        if ( pauseButton == null ) pauseButton = ( ImageButton )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.pause );
        if ( pauseButton != null ) {
            if ( playingCurrentPlaylist )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode ) {
        ImageButton shuffleView = ( ImageButton )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.indicator_shuffle );
        if ( shuffleView == null ) return;

        // SHUFFLE keeps the current drawable and tints it with the accent. Any other mode restores
        // the plain shuffle drawable with the secondary tint.
        switch ( shuffleMode ) {
        case SHUFFLE:
            shuffleView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
            break;
        case SEQUENTIAL:
        default:
            shuffleView.setImageDrawable( getResources().getDrawable( com.dalvitix.dev16.greekaudiobible.R.drawable.ic_shuffle_black_24dp ) );
            shuffleView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
            break;
        }
    }

    private void updateRepeatIcon( Playlist.RepeatMode repeatMode ) {
        ImageView repeatView = ( ImageView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.indicator_repeat );
        if ( repeatView == null ) return;

        // ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS the plain repeat drawable, both
        // in the accent colour. OFF uses the plain drawable in the secondary colour.
        switch ( repeatMode ) {
        case ONE_TRACK:
            repeatView.setImageDrawable( getResources().getDrawable( com.dalvitix.dev16.greekaudiobible.R.drawable.ic_repeat_one_black_24dp ) );
            repeatView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
            break;
        case ALL_TRACKS:
            repeatView.setImageDrawable( getResources().getDrawable( com.dalvitix.dev16.greekaudiobible.R.drawable.ic_repeat_black_24dp ) );
            //noinspection deprecation
            repeatView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
            repeatView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
            break;
        case OFF:
        default:
            repeatView.setImageDrawable( getResources().getDrawable( com.dalvitix.dev16.greekaudiobible.R.drawable.ic_repeat_black_24dp ) );
            repeatView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
            break;
        }
    }

    private void showToast( String text ) {
        // Empty or null text shows nothing. Otherwise the single reused Toast receives the text
        // and is shown.
        if ( text != null && text.length() > 0 ) {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null ) {
                toast.setText( text );
                toast.show();
            }
        }
    }

    private void setTotalTime( String text ) {
        if ( totalTimeView == null ) totalTimeView = ( TextView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.time_total );
        if ( totalTimeView != null ) totalTimeView.setText( text );
    }

    private void setCurrentTime( String text ) {
        if ( currentTimeView == null ) currentTimeView = ( TextView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.time_current );
        if ( currentTimeView != null ) currentTimeView.setText( text );
    }

    private void setTrackTitle( String stringValue ) {
        // The text is recorded before the view lookup, so it is saved and compared even when the
        // title view is missing.
        statusText = stringValue;
        if ( titleView == null ) titleView = ( TextView )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.track_title );
        if ( titleView != null ) titleView.setText( stringValue );
    }

    private void showTitleBlink() {
        // The timer runs only once the current-time view exists. The view is made visible when
        // blinking starts.
        if ( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.start();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    // Checks that the cache file for the given path exists on storage
    private boolean cacheExists( String path ) {
        // Resolves the name to a full path through the cache service. It is false when the cache
        // service is unbound or the name is null or empty.
        return audioCacheService != null && path != null && path.length() > 0 && new File( audioCacheService.getPath( path ) ).exists();
    }

    // Keeps the service's playlist position in sync with a newly loaded playlist
    private void ensureLoadedPlaylist( Playlist playlist ) {
        // When the service already plays an equivalent playlist as a different instance, the new
        // playlist's current index is realigned to the track really playing. The service's
        // playback state is copied over, and the new playlist is handed to the service.
        if ( audioService != null && playlist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.checkState();
                // This compares against the new playlist, because callers assign currentPlaylist
                // before calling.
                if ( !servicePlaylist.equals( currentPlaylist ) ) {
                    // A service playing some other playlist keeps it. The method returns before
                    // changing the service's playlist or position.
                    if ( !servicePlaylist.isSamePlaylist( playlist ) )
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item playing.
                    // Otherwise the playing item is searched for in the new list, first as an item
                    // and then by URI. For example, a track moved from index 3 to 5 by a reload is
                    // found at 5.
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if ( playingItem != null ) {
                            index = playlist.indexOf( playingItem );
                            if ( index == -1 )
                                index = playlist.indexOfUri( playingItem.uri );
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's index as it
                    // was.
                    if ( playlist.isValidIndex( index ) )
                        playlist.setCurrentIndex( index );
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that reconciles cache records with files on storage and with playback. It
     * reports whether any record changed, so onPostExecute can redraw the list. The activity field
     * must be assigned before execute, because doInBackground reads the playlist and services
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio41041 activity;

        @Override
        protected final Object doInBackground( Object[] args ) {
            // The loops read the activity's fields from the background thread.
            Playlist current = activity.currentPlaylist;
            boolean fileChanged = false;
            if ( current != null && activity.audioCacheService != null ) {
                boolean isCacheOn = CacheSettings.isCacheEnabled();
                boolean isDownloadOn = CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null ) {
                    boolean isPlaying = activity.currentPlaylist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // When the service plays another playlist, the placeholder from
                    // AudioItem.empty() stands in for the playing item.
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.currentPlaylist.size();
                    for ( int index = 0; index < numItems && !isCancelled(); ++index ) {
                        AudioItem item = activity.currentPlaylist.getItem( index );
                        if ( item == null ) continue;

                        String uri = item.uri;
                        boolean playing = item.isSameAs( playingItem );

                        // Only items the cache service reports as ready have a record to check.
                        if ( activity.audioCacheService.isReady( uri ) ) {
                            CacheItem fileInfo = activity.audioCacheService.getItem( uri );
                            // A record marked downloaded is unmarked when caching is off or its
                            // file is missing.
                            if ( fileInfo.downloaded ) {
                                boolean isFileAvailable = isCacheOn && activity.cacheExists( fileInfo.fileName );
                                if ( !isFileAvailable ) {
                                    activity.audioCacheService.setDownloaded( uri, false );
                                    fileChanged = true;
                                }
                            } else if ( fileInfo.state == CacheItem.CacheState.DOWNLOADED ) {
                                // A DOWNLOADED state that is not yet marked downloaded is promoted
                                // when the file exists, and reset to NONE otherwise.
                                boolean isFileAvailable = isCacheOn && activity.cacheExists( fileInfo.fileName );
                                if ( isFileAvailable ) {
                                    activity.audioCacheService.setDownloaded( uri, true ); // new file becomes available
                                } else {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                }
                                fileChanged = true;
                            }

                            CacheItem.CacheState state = fileInfo.state;
                            // With auto-download on, queued remote items that are not live streams
                            // are requested. PLAYING or STREAMING records for tracks not currently
                            // playing are set to STOPPED.
                            if ( isDownloadOn && state == CacheItem.CacheState.QUEUED ) {
                                if ( item.isRemote() && !item.type.isLiveStream() ) {
                                    activity.audioCacheService.requestDownload( item.uri );
                                }
                            } else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && ( !isPlaying || !playing ) ) {
                                activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                fileChanged = true;
                            }
                        }

                        // The playing track's record is set to STREAMING, PLAYING or PAUSED to
                        // match the service. In any other service state the record is left alone,
                        // and the continue skips marking a change.
                        if ( isPlaying && playing ) {
                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() ) {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                } else {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                }
                            } else if ( activity.audioService.isPaused() ) {
                                activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                            } else {
                                continue;
                            }
                            fileChanged = true;
                        }
                    }
                } else {
                    // Without a player service only file availability is reconciled, with the same
                    // rules as above.
                    int numItems = activity.currentPlaylist.size();
                    for ( int index = 0; index < numItems && !isCancelled(); ++index ) {
                        AudioItem item = activity.currentPlaylist.getItem( index );
                        if ( item == null ) continue;

                        String uri = item.uri;
                        if ( activity.audioCacheService.isReady( uri ) ) {
                            CacheItem fileInfo = activity.audioCacheService.getItem( uri );
                            if ( fileInfo.downloaded ) {
                                boolean isFileAvailable = isCacheOn && activity.cacheExists( fileInfo.fileName );
                                if ( isFileAvailable ) continue;
                                activity.audioCacheService.setDownloaded( uri, false );
                            } else {
                                if ( fileInfo.state != CacheItem.CacheState.DOWNLOADED ) continue;
                                boolean isFileAvailable = isCacheOn && activity.cacheExists( fileInfo.fileName );
                                if ( isFileAvailable ) {
                                    activity.audioCacheService.setDownloaded( uri, true ); // new file becomes available
                                } else {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                }
                            }
                            fileChanged = true;
                        }
                    }
                }
            } else if ( activity.currentPlaylist != null ) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The change flag is boxed into a Boolean so it can pass through AsyncTask's Object
            // result.
            return new Boolean( fileChanged );
        }

        @Override
        protected final void onPostExecute( Object result ) {
            Boolean changed = ( Boolean )result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // view still exists.
            if ( !isCancelled() && changed && activity.playlistView != null ) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Mirrors the player service's broadcasts into the control bar. Every broadcast is ignored
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( !isPlayingCurrentPlaylist() ) return;

            if ( "com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals( action ) ) {
                String stateName = intent.getStringExtra( "com.dalvitix.dev16.greekaudiobible.extra.STATE" );
                intent.getIntExtra( "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0 );
                // valueOf throws IllegalArgumentException if the STATE extra is not an
                // AudioService.PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

                switch ( state ) {
                // While preparing, the service's text is shown, the pause button appears, the time
                // resets and blinks.
                case Preparing:
                    String text;
                    if ( audioService != null ) {
                        text = audioService.getNowPlayingText();
                        setTrackTitle( text );
                    }
                    updatePlayPauseButtons( true );
                    showTitleBlink();
                    if ( seekBar != null ) seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                    break;

                // Playing does a full refresh, which also starts progress polling, then shows the
                // pause button and blinks.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons( true );
                    showTitleBlink();
                    break;

                // Paused shows the play button and stops blinking, so the paused time stays
                // visible.
                case Paused:
                    updatePlayPauseButtons( false );
                    if ( blinkTimer != null )
                        blinkTimer.stop();
                    break;

                // Stopped resets the seek bar and time, shows play and blinks. A real title is
                // blanked, while the no_track placeholder is kept.
                case Stopped:
                    if ( seekBar == null )
                        seekBar = ( SeekBar )findViewById( com.dalvitix.dev16.greekaudiobible.R.id.seekbar );
                    if ( seekBar != null )
                        seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                    updatePlayPauseButtons( false );
                    showTitleBlink();
                    if ( statusText != null && !statusText.equals( getString( com.dalvitix.dev16.greekaudiobible.R.string.no_track ) ) )
                        setTrackTitle( "" );
                    break;
                }
                // After any state change the list redraws so its playback indicator follows the
                // new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            } else if ( "com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Updates only while a seek bar is cached. A missing extra reads as position 0.
                if ( seekBar != null ) {
                    int position = intent.getIntExtra( "com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormat.format( position ) );
                }
            } else if ( "com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                // An empty text becomes the no_track placeholder. While the service is stopped,
                // real text is not shown when a real title was already on screen.
                String text = intent.getStringExtra( "com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT" );
                if ( text == null || text.length() == 0 )
                    text = getString( com.dalvitix.dev16.greekaudiobible.R.string.no_track );
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( com.dalvitix.dev16.greekaudiobible.R.string.no_track ) ) ) {
                    text = ""; // do not set text if stopping player
                }
                setTrackTitle( text );
            } else if ( "com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals( action ) ) {
            } else if ( "com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals( action ) ) {
                // Error messages are shown in the title line. A missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra( "com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE" );
                if ( text != null )
                    setTrackTitle( text );
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( !"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Receives results from the PlaylistManager service. A loaded or expanded playlist becomes
     * currentPlaylist with the stored modes. A failed load triggers expansion, and expansion
     * results or errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String status;
            String action = intent.getAction();
            if ( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist or plays the old one, so it should follow the new instance.
                boolean isCurrentTrack = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( currentPlaylist ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is picked up through the static getter, not from the
                // broadcast intent.
                Playlist playlist = Audio41041_PlaylistManager.getCurrentPlaylist();
                if ( playlist != null ) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Runs after currentPlaylist is replaced, because ensureLoadedPlaylist
                    // compares the service's playlist against it.
                    ensureLoadedPlaylist( currentPlaylist );

                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // The loaded playlist is saved back through the manager right after adoption.
                    savePlaylist();

                    if ( isCurrentTrack ) {
                        audioService.setPlaylist( currentPlaylist );
                        audioService.startPosition = 0;
                    }
                    // Shows the player state for the adopted playlist. A paused track on it stops
                    // the blink, as in onServiceConnected.
                    refreshPlayerUi();
                    if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( blinkTimer != null )
                            blinkTimer.stop();
                    }
                }
            } else if ( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // When the manager did not load a playlist, a full expansion is started instead.
                expandPlaylist();
            } else if ( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Handled like a load, except nothing is saved here, because the expand intent
                // already asked the manager to save, and the player UI is not refreshed.
                boolean isCurrentTrack = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( currentPlaylist ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio41041_PlaylistManager.getCurrentPlaylist();
                if ( playlist != null ) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    ensureLoadedPlaylist( currentPlaylist );

                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if ( isCurrentTrack ) {
                        audioService.setPlaylist( currentPlaylist );
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist was returned, so the spinner never stays on after an
                // expansion finishes.
                stopRefreshing();
            } else if ( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            } else if ( "com.dalvitix.dev16.greekaudiobible.Audio41041.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // valueOf throws IllegalArgumentException for a status that is not a
                // PlaylistStatus name. A missing status is skipped.
                status = intent.getStringExtra( "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS" );
                if ( status != null )
                    switch ( PlaylistStatus.valueOf( status ) ) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        // Only expansion errors need handling here, because only an expansion
                        // shows the spinner.
                        stopRefreshing();
                        break;
                    }
            }
        }
    }
}
