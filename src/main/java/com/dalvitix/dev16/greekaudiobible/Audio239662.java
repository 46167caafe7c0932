/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with an
 * AudioCacheService bound at the same time for downloads and cached files. The playlist is either
 * built at once from resource arrays or, when those arrays call for expansion, loaded, expanded
 * and saved by Audio239662_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters, so the service field stays null until
 * onServiceConnected and callers check it. AudioServiceReceiver and refreshControls keep the seek
 * bar, times, title and play/pause buttons in step with the player, but only while the service
 * plays this activity's playlist. Context-menu actions share tracks, set them as ringtone,
 * notification or alarm sound after the write-settings and storage permission steps, manage cached
 * downloads, and show a track info dialog filled by background tasks.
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
 * Activity that lists and plays the tracks of an audio playlist.
 */
public class Audio239662 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {
	
	// Private class constants
	private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity because it is static; isActivityEnabled asks it
     * whether the activity may run, passing the key "none".
     */
    private static AndromoActivity.ActivityHelper adsHelper = new AndromoActivity.ActivityHelper();

    /**
     * Enabling is left entirely to the shared helper, so no per-instance state takes part in the
     * decision.
     */
    @Override protected final boolean isActivityEnabled() { return adsHelper.isEnabled(this, "none"); }

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
    	return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the class-name list from the string-array resource, so the set of activity classes is
     * set by resources rather than by code.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.dalvitix.dev16.greekaudiobible.R.array.activity_000_classes);
    }

    @Override protected final String getActivityTitle() { return getString(com.dalvitix.dev16.greekaudiobible.R.string.Audio239662_activity_title); }

    @Override protected final void setContentLayout() { setContentView(com.dalvitix.dev16.greekaudiobible.R.layout.audio_main); }

    /**
     * Takes -1 as "no colour given" for both arguments: an accent of -1 leaves the controls bar as
     * it is, and a primary of -1 makes applyTheme derive the colour from the toolbar theme.
     */
    @Override
    protected final void applyColors(int accentColor, int primaryColor) {
        // Only a real accent colour is stored in controlsColor and painted behind the music
        // controls bar.
        if (accentColor != -1) {
            controlsColor = accentColor;
            // The bar is looked up by the same id the ViewStub had; because onCreate inflates it
            // with NO_ID, the inflated layout keeps its own id, and a missing bar is skipped.
            LinearLayout view = (LinearLayout) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(controlsColor);
        }

        // Runs after the controls bar colour so the buttons and texts are tinted even when no
        // accent colour was passed.
        applyTheme(primaryColor);
    }

    // Activity data
    private String statusText;
    
    // ViewHolder
    private int controlsColor;
    
    
    // Public data
    int currentTrackIndex = -1;
    
    // Private data for managing activity, dialogs, and permissions
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this holds the pending sound request across the
     * permission dialog, the system settings screen and the permission callback; the code is 1 for
     * ringtone, 2 for notification and 3 for alarm, and -1 in both fields means nothing is
     * pending.
     */
    private int permissionTrackIndex = -1;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new shuffle or repeat message replaces the
     * one on screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Local broadcast manager through which the three receivers are registered in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
   
    // Private data for views
    private int accentColor = -536870913;
    /**
     * Secondary tint for the shuffle and repeat buttons when those modes are off; accentColor
     * marks them as on. applyTheme sets both values.
     */
    private int tintColor = -536870913;
    
    // Private data for service and service connection
    private boolean serviceBound = false;
    /**
     * True from bindService until onServiceConnected; with serviceBound it keeps onStart from
     * binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Playback service taken from the binder in onServiceConnected; it is null before the
     * connection and after onDestroy, so each use checks it first.
     */
    private AudioService service;
    /**
     * Cache service taken from its own connection; when it is null, the download, delete and
     * autoplay actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Set on connect and cleared on disconnect of the cache service connection.
     */
    private boolean cacheBound;
    
    /**
     * Background cache reconciliation; onStop cancels it with interruption allowed and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Ringtone, notification and alarm flags gate both the context menu entries and their
     * handlers; as initialised here those three entries stay hidden while the share entries
     * appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls the Share entry in each track's context menu; shareMenuEnabled controls the Share
     * item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Phase of the blinking time display; the blink runnable shows or hides the current time from
     * this value and then flips it.
     */
    private boolean titleBlinkOn = false;
    
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; it is saved in the
     * instance state so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved with the instance state and reapplied by a posted
     * scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of dialog 2; they are written by showTrackInfo and saved
     * and restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is set before showDialog(3), cleared when a result
     * arrives or the fetch is cancelled, and saved as "GettingTrackInfo" so onCreate knows a fetch
     * was running.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL for which the stream status query is skipped; isNewBadHtml compares against it, and
     * volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtmlUrl;
    
    // Private data for track playlist
    private Playlist playlist;
    /**
     * True when the resource arrays need expansion by the playlist manager service; only then is
     * the playlist loaded, saved and refreshed through that service.
     */
    private boolean playlistExpandable;
    
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask pendingFetch;

    /**
     * Asks for track 0 to be played once both the playlist and the service are ready;
     * refreshAdapter and onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    
    // Private data for activity configuration
    private boolean retainingConfig;
    
    // Data for UI components
    protected RecyclerView recyclerView;
    /**
     * Its first completely visible position is stored as "listIndex" by savePosition and scrolled
     * back to by refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view serves as the progress indicator; it is null before the
     * menu is built or when needRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh progress that came before the menu existed;
     * onCreateOptionsMenu honours it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefresh;
    
    // Private data for main UI
    private SeekBar seekBar;
    
    /**
     * The time, title and button views are looked up lazily and cached; onStop clears the title
     * and seek bar references so the next refresh looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created while the activity is being constructed, so its posts run on the main thread; the
     * track info callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it is played at most once
     * by refreshAdapter or onServiceConnected, and then reset.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first because it sets the content layout that the findViewById
        // calls below depend on.
        super.onCreate(savedInstanceState);


        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set the title
        setActivityTitle(com.dalvitix.dev16.greekaudiobible.R.string.Audio239662_activity_title);
        
        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.music_controls);
        // The music controls live in a ViewStub; when the stub is missing, the stub setup is
        // skipped and the lookups below simply find no buttons.
        if (stub != null) {
        	stub.setLayoutResource(com.dalvitix.dev16.greekaudiobible.R.layout.music_controls);
        	// NO_ID as the inflated id makes the inflated layout keep the id from its own XML
        	// instead of taking the stub's.
        	stub.setInflatedId(ViewStub.NO_ID);
        	View inflated = stub.inflate();
        	// If inflation gives nothing, the stub is hidden so it takes no space.
        	if (inflated == null)
	        	stub.setVisibility(View.GONE);
        }
        
        // Initialise our user interface
        if (playButton == null) {
        	// Play and pause are cached in fields because setPlayButtonState swaps their
        	// visibility often; the null checks keep an already cached view.
        	playButton = (ImageButton)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);	
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);	
        }
        
		// Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
		// id.
		ImageButton button = (ImageButton)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize view
        recyclerView = (RecyclerView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.recycler);
        // Tells the RecyclerView that changes to the adapter contents do not change its own size,
        // which lets it skip a full layout pass.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize fields from config change and get intent parameters
        boolean gettingTrackInfo = false;
        // Restores the values written by onSaveInstanceState; the keys must match those used there
        // exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null track means an info fetch was running when the activity was destroyed;
            // gettingTrackInfo then selects a zero maximum age for the playlist load below.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also writes it into the title view through setTrackTitle,
            // which stores it again in statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Reads the "fromNotification" extra with default false; the value is not kept.
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create, so a pending auto-play request never outlives the activity
        // instance.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is started; the
        // running one will answer through PlaylistManagerReceiver.
        if (!Audio239662_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load playlist
            playlistExpandable =
                Playlist.isExpandable(this, com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_types,
                            com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_files);
            // An expandable playlist comes through the manager: the refresh item is enabled and
            // the saved copy is requested with a maximum age of 0 ms when a track info dialog is
            // shown or being fetched, otherwise 86400000 ms, which is 24 hours.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // A plain playlist is built at once from the track file, title, description and
                // type arrays, with the saved shuffle and repeat modes and the class name as its
                // id, and then handed to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239662/playlist_351623_214224_239662";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                                        com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_files,
                                        com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_titles,
                                        com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_descriptions,
                                        com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = this.getClass().getName();
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still worked out so the
            // menu knows whether to show refresh; after recreation these values were restored from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_types,
                                com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_files);
                needRefresh = playlistExpandable;
            }
            // Only expansion shows progress here; a plain load in progress shows nothing.
            if (Audio239662_PlaylistManager.isExpanding(this))
                showRefreshing();
        }

        // Configure volume control buttons to stream music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.dalvitix.dev16.greekaudiobible.R.id.contentAdLayout));

        // Stores the rotation of the default display; a null display leaves displayRotation at -1.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive the accent colour from the toolbar theme rather than take a
        // given colour.
        applyTheme(-1);
    }

    /**
     * Sets accentColor from themeColor, or, for -1, from the text colour of the toolbar theme; if
     * that attribute resolves to 0, accentColor keeps its previous value. tintColor starts equal
     * to the accent and is replaced by the theme's secondary colour when the attribute exists.
     * Play, pause, previous, next, title and both time labels take the accent, while shuffle and
     * repeat take the tint.
     */
    private void applyTheme(int themeColor) {
        // Apply theme color to components; -1 takes it from the toolbar theme

        if (themeColor == -1) {
            final int themeRes = ThemeUtils.getAttributeResourceId(this, com.dalvitix.dev16.greekaudiobible.R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            accentColor = themeColor;
        }

        tintColor = accentColor;
        // The toolbar theme attribute is resolved a second time because the accent branch above
        // may not have looked it up.
        final int themeRes = ThemeUtils.getAttributeResourceId(this, com.dalvitix.dev16.greekaudiobible.R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes),
                    accentColor);
        }

        // SRC_IN replaces each icon's pixel colours with the filter colour while keeping their
        // alpha, so one drawable serves in any theme colour.
        ImageView imageView = (ImageView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start in the tint colour; updateShuffleIcon and updateRepeatIcon
        // later switch them to the accent when their mode is on.
        imageView = (ImageView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    @Override protected void onStart()
    {
        // The base onStart runs before binding and registering, matching the reverse order used in
        // onStop.
        super.onStart();
        
        // Query player type
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the service in order to manage playback and update the UI
        if (!serviceBound && !serviceBinding) {
        	// The flag is raised before binding so a second onStart before the connection arrives
        	// does not bind again.
        	serviceBinding = true;
            // Binding with the START action and PLAYER_TYPE 0 creates the service if needed,
            // because of BIND_AUTO_CREATE.
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step and shares the serviceBound and
            // serviceBinding flags, so onStop unbinds both together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register activity to receive broadcasts from the player service
        if (serviceReceiver == null) {
        	// Filter for every broadcast AudioServiceReceiver tells apart: state, now-playing
        	// text, position, track change and error.
        	IntentFilter electronicIntentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
        	electronicIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	electronicIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
        	electronicIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
        	electronicIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
        	electronicIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	serviceReceiver = new AudioServiceReceiver();
        	if (serviceReceiver != null)
        		broadcastManager.registerReceiver(serviceReceiver, electronicIntentFilter);
        }
        
        // Register activity to receive broadcasts from the SetRingtoneService
        if (ringtoneReceiver == null) {
        	// Filter for the ringtone service outcomes, success and error.
        	IntentFilter ringtoneIntentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
        	ringtoneIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
        	ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null)
        		broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }
        
        // Register activity to receive broadcasts from the PlaylistManager
        if (playlistReceiver == null) {
        	// Filter for the playlist manager results: loaded, not loaded, saved, expanded and
        	// error.
        	IntentFilter playlistIntentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	playlistIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	playlistIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	playlistIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	playlistIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.broadcast.ERROR");
        	playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null)
        		broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }
        
        // Initialize the UI
        refreshControls();
    }

    /**
     * Only delegates to the base class.
     */
    @Override protected void onResume() {
    	super.onResume();
    }
    
    /**
     * Only delegates to the base class.
     */
    @Override public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override protected void onPause() {
    	// The base onPause runs first, then the list position and player state are written to
    	// preferences each time the activity leaves the foreground.
    	super.onPause();
    	
    	savePosition();
    	// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
    	// activity is being kept across a configuration change.
    	retainingConfig = false;
    }

    /**
     * Reloads the banner into the content ad layout after the base class refreshes its own ads.
     */
    @Override public final void refreshAds() {
        super.refreshAds();

        AdHelper.loadAd(this, (LinearLayout)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.contentAdLayout));
    }

    @Override protected void onStop()
    {
        // The base onStop runs before the receivers are unregistered, so broadcasts can still
        // arrive until the end of this method.
        super.onStop();

    	
    	// Only an expandable playlist is saved, and not while the manager is already saving or
    	// expanding it.
    	if (playlistExpandable && !Audio239662_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}

        // The cache task is cancelled before the cache service is unbound, since the task works on
        // activity.cacheService.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Both connections are unbound together because onStart bound them together.
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receiver
        if (serviceReceiver != null) {
        	// Each receiver is unregistered and set to null so the next onStart registers a fresh
        	// one.
        	broadcastManager.unregisterReceiver(serviceReceiver);
        	serviceReceiver = null;
        }
        
        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        // Unregister playlist manager receiver
        if (playlistReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        // Reset views
        trackTitleView = null;
        // Clearing the seek bar reference also ends the progress updater, which returns when
        // seekBar is null; the title reference is cleared so the next refresh looks the view up
        // again.
        seekBar = null;

        // Leaves the current time visible and collapses any refresh progress, since no broadcasts
        // reach the activity while it is stopped.
        stopTitleBlink();
        hideRefreshing();
    }

    @Override protected void onDestroy() {
    	
    	// Cancels a running info fetch so its result cannot reach a destroyed activity, and drops
    	// the track it was fetching.
    	if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    	pendingTrack = null;
    	
    	// Clear service field to free up memory
    	service = null;
    	
        // The base onDestroy runs last, after the activity's own references have been released.
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Set when the activity is kept across a configuration change; onPause sets it back to
    	// false.
    	retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The base call saves the view and managed dialog state before this activity's own keys
        // are added.
        super.onSaveInstanceState(savedInstanceState);

        // Only written while an info fetch is running; onCreate treats its presence as "fetch in
        // progress".
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);

        savedInstanceState.putString("LastBad7Html", lastBadHtmlUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get scroll Y, if alert showing
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText is saved so onCreate can put the same title back into the controls.
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * Only delegates to the base class.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        // The base onRestart runs first, then an expandable playlist is brought up to date after
        // the activity was stopped.
        super.onRestart();

        if (playlistExpandable) {
            // Update list of audio items
            AdHelper.refresh();
            // The manager's stored status decides the next step: EXPANDED expands again, SAVED
            // reloads with a 24-hour maximum age, and any other status does nothing.
            PlaylistStatus status = Audio239662_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Registers an empty playlist (path, modes and the class name as id) as the manager's current
     * playlist, then asks the manager to fill it from the resource arrays and to save it to
     * "Audio239662_playlist.json" afterwards. Progress stays shown until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239662_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239662/playlist_351623_214224_239662";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // The current playlist must be set before the service starts, because the EXPAND request
        // carries only resource ids and the file name, not the playlist.
        Audio239662_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dalvitix.dev16.greekaudiobible.R.array.Audio239662_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239662_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * or hands the current playlist to the existing adapter; then scrolls to the saved list
     * position and handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
        	return;
        
        // The adapter is kept across calls so a later playlist swap keeps the RecyclerView's
        // adapter and only changes its data.
        if (recyclerView.getAdapter() == null) {
        	PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                                                            this, playlist,
                                                            com.dalvitix.dev16.greekaudiobible.R.layout.audio_list_row_audio239662);
            recyclerView.setAdapter(adapter);
        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null)
        		adapter.setPlaylist(playlist); // refresh
        }
        
        // Restore the saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Restores the list position written by savePosition, 0 when none was saved.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play needs both a playlist and a bound service; otherwise the request stays pending
        // for onServiceConnected.
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(service.getPlaylist());
                // The requested track starts only when the service is stopped, or paused on a
                // different playlist; for example, with the service paused on this same playlist
                // nothing starts, but the request is still cleared.
                if (service.isStopped() ||
                    (service.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() ||
                    (service.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    // Public methods

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a stale view holder, are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getString(com.dalvitix.dev16.greekaudiobible.R.string.Audio239662_activity_title);
        // Logs a Play event for this activity with the analytics helper.
        Analytics.logEvent("Audio", "Play", "Audio239662");
    }
    
	/**
	 * Makes the chosen track current in the local playlist, then, if the adapter has that item and
	 * the service is bound, hands the playlist to the service from position 0 and sends the play
	 * action with the track index. If the service is null, the index is moved but nothing plays.
	 */
	private void playTrack(int position)
	{
		// Start selected track playing

        if (playlist != null) {
            // The index is set before the service sees the playlist, so both agree on which track
            // is current.
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoPlay(false);

            // The service is started with an intent, not only called directly, so playback
            // continues after the activity unbinds.
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes refreshControls replace the title with the new
            // now-playing text instead of keeping the old status.
            trackTitleView = null;
            // If the binding was lost, the service is bound again with the same intent, and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
	}

    /**
     * Separate preferences file holding REPEAT_MODE and PLAYLIST_MODE, apart from the activity
     * preferences used for list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * Applies the repeat mode to the service and the local playlist, updates the repeat icon,
	 * stores the mode's name and shows status as a toast when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value straight away.
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }
	
    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores the mode's name and shows status as a toast when it is not empty. Switching to
     * SEQUENTIAL only changes the mode field; no reordering call is made here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String status)
	{
    	if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // The local playlist is shuffled at once when shuffle is turned on.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (service != null)
        	servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // The service's playlist is shuffled only when there is no local playlist or its order
            // differs from the local one.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
	}
    
	/**
	 * Reads the stored mode name, defaulting to OFF, and converts it with valueOf, which throws
	 * IllegalArgumentException for a name that is not a RepeatMode constant. The fallback chain
	 * (playlist, then service, then OFF) is reached only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (service != null)
                repeatMode = service.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode: the stored name defaults to SEQUENTIAL,
     * and the playlist, service and SEQUENTIAL fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (service != null)
                playlistMode = service.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Stores the first completely visible list row and, when a playlist exists, its playback state
     * name and current index in the activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION comes back for an empty list or when no row is fully visible; 0 is stored
        // instead.
        if (index == RecyclerView.NO_POSITION)
            index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, shows Share as an action with an icon or removes it, and keeps
     * the refresh item only when needRefresh is set.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.dalvitix.dev16.greekaudiobible.R.menu.audio_list_options_menu, menu);

        // Show Share as an ActionBar item, if enabled.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(com.dalvitix.dev16.greekaudiobible.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.dalvitix.dev16.greekaudiobible.R.id.share);
        }

        // refreshItem is remembered so showRefreshing and hideRefreshing can expand and collapse
        // its action view later.
        if (needRefresh) {
            refreshItem = menu.findItem(com.dalvitix.dev16.greekaudiobible.R.id.refresh);

            // A progress request made before the menu existed is carried out now that the refresh
            // item can be found.
            if (startProgressWhenReady)
                showRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(com.dalvitix.dev16.greekaudiobible.R.id.refresh);
        }

        // Handing the inflater and menu to the base class lets it add its own items; its result
        // decides whether the menu is shown.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // Any shuffle mode other than SEQUENTIAL maps to the "on" entry.
                int selectedId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL
                                    ? com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_off
                                    : com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(selectedId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Starts at the "off" entry so a mode the switch does not list still checks a
                // valid item; for example, ONE_TRACK checks the "single" entry.
                int selectedId = com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedId = com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(selectedId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items; anything not handled here, including both shuffle items, is
     * passed on to the base class through the final return.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;

    	switch (item.getItemId()) {
	    	case com.dalvitix.dev16.greekaudiobible.R.id.share: {
	    		// Share current item

	            String title = "";
	            // The share text prefers the service's now-playing text wrapped in "listening to",
	            // with the URI appended for a remote item; an empty text, or one equal to the
	            // no-track string, becomes empty.
	            if (service != null && service.hasTrack()) {
	                title = service.getNowPlayingText();
	                if (title == null || title.length() == 0 || title.equals(getString(com.dalvitix.dev16.greekaudiobible.R.string.no_track)))
	                    title = "";
	                else
	                    title = getString(com.dalvitix.dev16.greekaudiobible.R.string.listening_to, title);

	                AudioItem currentItem = service.getCurrentItem();
	                if (currentItem != null && currentItem.isRemote()) {
	                    if (title.length() > 0)
	                        title = title + " ";
	                    title = title + currentItem.uri;
	                }
	            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	                title = describeTrack(playlist.getCurrentItem());
	            }

	            // If nothing was found, the text falls back to a name from TrackNames for
	            // currentTrackIndex.
	            if (title.length() == 0)
	                title = getString(com.dalvitix.dev16.greekaudiobible.R.string.listening_to,
                                       TrackNames.getName(this, currentTrackIndex));

	            // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
	            // text.
	            final Intent theIntent = new Intent(Intent.ACTION_SEND);
	            theIntent.setType("text/plain");
	            theIntent.putExtra(Intent.EXTRA_TEXT, title);

	            startActivity(theIntent);

	            handled = true;
	            break;
    		}
    		// The shuffle items leave handled false, so the base class still sees the item after
    		// the mode change.
    		case com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;
            }
    		case com.dalvitix.dev16.greekaudiobible.R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
            }
    		// Repeat items are applied only when a playlist exists; otherwise handled stays false
    		// and the base class gets the item.
    		case com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case com.dalvitix.dev16.greekaudiobible.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
    		case com.dalvitix.dev16.greekaudiobible.R.id.refresh: {
                // The list position is saved before expansion because the new playlist replaces
                // the adapter's data and refreshAdapter scrolls back to the saved row.
                savePosition();
                expandPlaylist();

                getEventName();
                getString(com.dalvitix.dev16.greekaudiobible.R.string.Audio239662_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239662");
                Analytics.logAction("Audio", "Refresh", null);

                handled = true;
                break;
    		}
    		// Only shows a toast; the list is not scrolled.
    		case com.dalvitix.dev16.greekaudiobible.R.id.goto_current_track: {
    			handled = true;
                Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
    		}
            case com.dalvitix.dev16.greekaudiobible.R.id.stop: {
                // Stop is sent as an intent to the service when it is bound; the item counts as
                // handled either way.
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
    	}

    	// Short-circuits, so the base class is asked only for items left unhandled here.
    	return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * True only when the service and the local playlist both exist and the service's playlist
     * counts as the same playlist; it gates the controls, the seek bar and the service broadcasts.
     */
    private boolean isPlayingPlaylist() {
    	boolean playingPlaylist = false;
    	if (service != null && playlist != null) {
    		playingPlaylist = playlist.isSamePlaylist(service.getPlaylist());
    	}

    	return playingPlaylist;
    }

    /**
     * Builds a track's context menu; each entry's group id is the action code and its item id is
     * the track position, which onContextItemSelected reads back.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    	
    	// An invalid position leaves the menu empty, so no action can be chosen for a missing
    	// track.
    	if (playlist == null || !playlist.isValidIndex(position))
    		return;
    	
    	AudioItem item = playlist.getItem(position);
    	if (item != null) {
    		menu.setHeaderTitle(item.title);
    	
    		// Allow examining track info
    		menu.add(6, position, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_track_info);
    	} else {
    		menu.setHeaderTitle(com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_title);
    	}
    	
    	// The ringtone entry also requires telephony, as judged by isPhone.
    	if (ringtoneEnabled && isPhone())
    		menu.add(1, position, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_ringtone);
    	
    	if (notificationEnabled)
    		menu.add(2, position, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_notification_sound);
    	
    	if (alarmEnabled)
    		menu.add(3, position, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_alarm_sound);
    	
    	if (shareEnabled)
    		menu.add(4, position, 0, com.dalvitix.dev16.greekaudiobible.R.string.audio_context_menu_share);
    }
    
    /**
     * Dispatches on the group id set when the menu was built; the item id carries the track index,
     * and -1 is left to the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
    	
    	int trackIndex = item.getItemId();
    	if (trackIndex == -1)
    		return super.onContextItemSelected(item);
    	
    	switch (item.getGroupId()) {
    		// Groups 1 to 3 need write-settings first on devices where it is a runtime grant, then
    		// storage; the group id is reused as the permission request code.
    		case 1:
    			// Ringtone
    			
    			if (!ringtoneEnabled)
    				break;

                if (!canWriteSettings()) {
                    ensureWriteSettings(1, trackIndex);
                } else {
                    ensureStoragePermission(1, trackIndex);
                }
    			break;
    		case 2:
    			// Notification
    			
    			if (!notificationEnabled)
    				break;

                if (!canWriteSettings()) {
                    ensureWriteSettings(2, trackIndex);
                } else {
                    ensureStoragePermission(2, trackIndex);
                }
    			break;
    		case 3:
    			// Alarm
    			
    			if (!alarmEnabled)
    				break;

                if (!canWriteSettings()) {
                    ensureWriteSettings(3, trackIndex);
                } else {
                    ensureStoragePermission(3, trackIndex);
                }
    			break;
    		case 4:
    			// Share
    			
    			if (!shareEnabled)
    				break;
    			
    			// The intent stays null when the item or playlist is missing, so only the error
    			// toast is shown.
    			Intent intent = null;
    			
        		if (playlist != null) {
            		AudioItem track = playlist.getItem(trackIndex);
                    
                    if (track != null) {
                    	// describeTrack builds "title (album, artist, year)" text wrapped in the
                    	// "listening to" string.
                    	String title = describeTrack(track);
                        if (title.length() == 0)
                            title = getString(com.dalvitix.dev16.greekaudiobible.R.string.listening_to,
                                    TrackNames.getName(Audio239662.this, currentTrackIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
            	} else {
            		Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            	
            	if (intent != null)
            		startActivity(intent);
            	
        		break;
            // Group 6 stores the track and shows progress dialog 3; onPrepareDialog for that
            // dialog starts the fetch.
            case 6:
                // Track info

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(3);
                    }
                }

                break;
            // Group 11 downloads a remote, non-live track and plays it when the download finishes,
            // through a PendingIntent to the play action that the cache service fires.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator, so it does
                        // not match and reuse an earlier PendingIntent with an equal intent.
                        int pendingCode = IdGenerator.next();
                        Playlist current = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

                        if (current != null) {
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", current.id);
                        }

                        // Tell service how to use Audio239662_PlaylistManager
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239662_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", trackTitle);
                        }

                        // Tell service how to load the playlist
                        Intent loadPlaylistIntent = Audio239662_PlaylistManager.createLoadIntent(this, "Audio239662_playlist.json");
                        PendingIntent loadServiceIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", loadServiceIntent);

                        PendingIntent playServiceIntent = PendingIntent.getService(this, pendingCode, playIntent, 0);
                        if (playServiceIntent != null) {
                            // When bound, the cache service is called directly with the play
                            // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true
                            // carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playServiceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", playServiceIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(com.dalvitix.dev16.greekaudiobible.R.string.Audio239662_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239662");
                        } else {
                            Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Group 12 queues a download without playing it, and only for remote tracks that are
            // not live streams.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            // Group 13 cancels a download only while the cache service is bound; there is no
            // intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            // Groups 14 and 15 both start the track like a list click.
            case 14: case 15:
                playTrack(trackIndex);
                getEventName();
                getString(com.dalvitix.dev16.greekaudiobible.R.string.Audio239662_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239662");

                break;
            // Groups 16 and 17 act only when the chosen track is the current one in the playlist
            // the service is playing; a pause or stop for another row does nothing.
            case 16:
                if (service != null && playlist != null) {
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (service != null && playlist != null) {
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Group 18 rewinds: the loaded track seeks to 0 and its stored cache progress is
            // reset, while any other track only has its cache progress reset, which needs the
            // cache service.
            case 18:
                if (service != null && playlist != null) {
                    boolean success = false;
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Rewind the loaded track to the start.
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);
                        success = true;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                    } else if (cacheService != null) {
                        success = true;
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }

                    // The list is redrawn only when a rewind happened, so rows showing progress
                    // update.
                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file directly when bound, otherwise through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
    	}

        // Every listed group reports the item as handled, even when its enabled flag stopped it
        // from doing anything.
        return true;
    }

    /**
     * Records the request, then either runs the sound action at once when storage write is
     * granted, or asks for the permission, through a rationale dialog when the platform says one
     * should be shown; the grant then arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int permRequest, int trackIndex) {
        permissionRequestCode = permRequest;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // One listener serves both buttons, because showPermissionRationale gives it to OK
                // and Cancel alike; it tells them apart by which.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Audio239662.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            // Cancel, or any other button, clears the pending request so a later
                            // grant cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No button clicked
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or a touch outside clears the pending request
                // like Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showPermissionRationale(getString(com.dalvitix.dev16.greekaudiobible.R.string.file_save_permission_request),
                        listener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permRequest);
            }
        } else {
            // Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4; for example, an alarm
            // request with code 3 sets sound type 4.
            switch (permRequest) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }

            // The pending fields are cleared once the action has run, so a later settings return
            // does not repeat it.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Shows a message with OK and Cancel, both wired to listener, and routes dismissal to
     * cancelListener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Codes 1 to 3 come from ensureStoragePermission; a grant runs setAsSound with the stored
     * track index and the same 1, 2, 4 mapping. An empty result array, as when the request is
     * interrupted, runs nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, 4);
                }
                break;
            }
            // Codes this activity did not issue go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including for codes passed on.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Always shows a rationale first; OK opens the system write-settings screen for this package
     * with request code 50, and onActivityResult continues from there.
     */
    private void ensureWriteSettings(int weRequestCode, int trackIndex) {
        permissionRequestCode = weRequestCode;
        permissionTrackIndex = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked

                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI makes the settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                        startActivityForResult(intent, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // No button clicked
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showPermissionRationale(getString(com.dalvitix.dev16.greekaudiobible.R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Write-settings is a runtime grant only from API 23 (M) on; below that it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 returns from the write-settings screen; the result code is not used, because the
        // grant is checked directly.
        switch (requestCode) {
            case 50: {
                // Returned from Settings screen after WRITE_SETTINGS permission rationale.

                if (canWriteSettings()) {
                    // Continues to the storage step only when both the code and the track index
                    // are still pending; if the grant was refused, both are cleared.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                        ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
        }

        // Every result, handled or not, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }



    /**
     * Receives the fetch result for a track, clears the fetch state, and posts the rest to the
     * main thread: it closes progress dialog 3, fills the dialog fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog both closes the progress dialog and forgets it, so the next
                    // showDialog(3) builds it again.
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");

                    // A non-null info that differs from ShoutcastInfo.empty() adds the current
                    // song to the title after a blank line and builds a five-line status block:
                    // online or offline, listeners, peak, maximum and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String details = info.getSongTitle();
                        if (details.length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + details;
                        else
                            trackInfoTitle = item.title;

                        // Status is online when info.status is non-zero and offline when it is 0.
                        trackInfoShoutcast = getString(info.status != 0 ? com.dalvitix.dev16.greekaudiobible.R.string.metadata_status_online : com.dalvitix.dev16.greekaudiobible.R.string.metadata_status_offline) + newLine +
                                            getString(com.dalvitix.dev16.greekaudiobible.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                            getString(com.dalvitix.dev16.greekaudiobible.R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                            getString(com.dalvitix.dev16.greekaudiobible.R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                            getString(com.dalvitix.dev16.greekaudiobible.R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll resets to the top for new content; a position saved across
                    // recreation is restored in onCreate instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label is "Valid" when the track URL differs from
                    // lastBadHtmlUrl and "Invalid" when it matches.
                    if (isNewBadHtml(item.uri))
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");

                }
            });
        }
    }

    /**
     * Builds the two managed dialogs: 2 is the track info alert, and 3 is the progress shown while
     * info is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(com.dalvitix.dev16.greekaudiobible.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.dalvitix.dev16.greekaudiobible.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Confirming or cancelling clears showingTrackInfo so the dialog
                                // is not treated as open after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                // Progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.dalvitix.dev16.greekaudiobible.R.string.getting_track_info));
                // Indeterminate because the fetch reports no progress, only completion.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog only when a task is
                        // running; with no task, the dialog is simply dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, or for dialog 3 starts the
     * fetch that matches the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filled only while showingTrackInfo is true and the view exists, so a stale dialog
            // shown without data keeps its old content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the "no title" string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(com.dalvitix.dev16.greekaudiobible.R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.artist_text);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its field is non-empty; for example,
                // showTrackInfo sets artist to "", so all three artist views become GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.dalvitix.dev16.greekaudiobible.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the matching fetch: a status query for streams, a file read for
            // assets, or a url read otherwise. Each path ends with a dialog 2 or a toast, which
            // closes this dialog.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // Live streams take the status path; every other track reads its file metadata.
                if (track.type.isLiveStream()) {
                    // Live stream: query the stream's status page unless it failed before
                    if (isNewBadHtml(track.uri)) {
                        this.pendingTrack = track;
                        MetadataTask task = new MetadataTask(new Audio239662_DownloadTrackInfoListener(this, track));
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    // A URL equal to lastBadHtmlUrl skips the network query and shows the dialog
                    // with empty status info.
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }

                this.pendingTrack = track;
                MetadataListener listener = new Audio239662_MetadataTrackInfoListener(this, track);
                // Asset tracks are opened from the APK's assets, under the playlist folder when it
                // is non-empty; for example, folder "a" and uri "t.mp3" open "a/t.mp3".
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Audio239662_TrackInfoErrorRunnable(this, track));
                        }
                        return;
                    }
                }

                // All other tracks are read by FileInfoLoader from their URI.
                FileInfoLoader task = new FileInfoLoader(listener);
                trackInfoTask = task;
                task.execute(new String[]{track.uri});
                return;
            }

            // With no pending track, the progress dialog is closed and a toast says the track info
            // could not be had.
            if (handler != null) {
                // Runs on the main thread through handler, since it touches dialogs.
                handler.post(new Audio239662_UnableToGetInfoRunnable(this));
            }
            // Logs the missing-track case for analytics.
            Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }
    
    // Private methods

    private boolean isPhone() {
        // A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without
        // telephony, counts as not a phone.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Starts the service that sets an audio file as ringtone, notification or alarm sound.
     */
    private void setAsSound(int trackIndex, int soundType) {
    	
    	// Make sure external storage is available to write sound file to
    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		// The checks run in order (storage mounted, playlist present, valid index, not a live
    		// stream, ringtone only on a phone), and each failure ends with its own toast.
    		String message = getString(com.dalvitix.dev16.greekaudiobible.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// Get item
    	if (playlist == null) {
    		Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	AudioItem item = null;
    	// The index is checked before getItem so an out-of-range position ends with a toast rather
    	// than a call out of range.
    	if (playlist.isValidIndex(trackIndex))
    		item = playlist.getItem(trackIndex);
    	if (item == null) {
    		Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// Make sure it's a stored audio file and not a stream
    	if (item.type.isLiveStream()) {
    		// A live stream has no stored file to set as a sound.
    		String baseMessage = getString(com.dalvitix.dev16.greekaudiobible.R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType));
    		Toast.makeText(this, baseMessage, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// Only allow setting as ringtone if on phone
    	if (!isPhone() && soundType == 1) {
    		// Sound type 1 is ringtone, which needs telephony; notification and alarm sounds are
    		// allowed without it.
    		Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// Launch service to set the sound
    	Intent intent = new Intent(this, SetRingtoneService.class);
    	// The service gets the item itself, the playlist folder to find its file and the numeric
    	// sound type; its result comes back through SetRingtoneReceiver.
    	intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
    	intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    	intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
    	startService(intent);
    }
    
    /**
     * Returns localized name of type of sound to be set.
     */
    private String getSoundTypeName(int soundType) {
    	// Maps the sound type codes 1, 2 and 4 to their localized names; any other value throws
    	// IllegalArgumentException, and the callers here pass only those three values.
    	String typeName = null;
    	
    	switch (soundType) {
			case 1:
				typeName = getString(com.dalvitix.dev16.greekaudiobible.R.string.ringtone);
				break;
			case 2:
				typeName = getString(com.dalvitix.dev16.greekaudiobible.R.string.notification_sound);
				break;
			case 4:
				typeName = getString(com.dalvitix.dev16.greekaudiobible.R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
    	}
    	
    	return typeName;
    }

    /**
     * True for a non-null URL that differs from lastBadHtmlUrl, false for null; for example, with
     * lastBadHtmlUrl null, any non-null URL gives true.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtmlUrl));
    }
    
    /**
     * Describes a track for sharing.
     */
    private String describeTrack(AudioItem track) {
    	// Builds the text used to share a track; a null track gives the "listening to" string
    	// around an empty text.
    	String result = "";
    	
        if (track != null) {
        	String title = track.title;
        	if (title != null && title.length() > 0) {
	            String album = track.album;
	            String artist = track.artist;
	            String year = track.year;
	            boolean haveAlbum = (album != null && album.length() > 0);
	            boolean haveArtist = (artist != null && artist.length() > 0);
	            boolean haveYear = (year != null && year.length() > 0);
	            
	            // Present parts are joined with ", " inside parentheses; for example, title "T",
	            // album "A", artist "R" and no year give "T (A, R)".
	            if (haveAlbum || haveArtist || haveYear) {
	            	result = title + " (";
	            	if (haveAlbum) {
	            		result = result + album;
	            		if (haveArtist) {
	            			result = result + ", " + artist;
	            		}
	            		if (haveYear) {
	            			result = result + ", " + year;
	            		}
	            	} else {
	            		if (haveArtist) {
	            			result = result + artist;
	            			if (haveYear) {
	            				result = result + ", " + year;
	            			}
	            		} else {
	            			if (haveYear) {
	    	            		result = result + year;
	    	            	}
	            		}
	            	}
	            	result = result + ")";
	            } else {
	            	result = title;
	            }
	            // Remote tracks get their URI appended after a space, so the shared text contains
	            // the link.
	            if (track.isRemote()) {
	            	if (result.length() > 0)
	            		result = result + " ";
	            	result = result + track.uri;
	            }
	        } else {
	            // Without a title, only the URI is used, when there is one.
	            String link = track.uri;
	            if (link != null && link.length() > 0)
	                result = track.uri;
	        }
        }
        
        // Every result, even an empty one, is wrapped in the "listening to" string.
        result = getString(com.dalvitix.dev16.greekaudiobible.R.string.listening_to, result);
        
        return result;
    }
    
    // Implementation of View.OnClickListener
    
	@Override
	public void onClick(View view) {
        // Handles the control buttons by view id; a null view is ignored.
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == com.dalvitix.dev16.greekaudiobible.R.id.play) {
			// Play hands the local playlist to the service and plays its current index, 0 when
			// there is no playlist; nothing happens while the service is unbound.
			if (service != null) {
	        	service.setPlaylist(playlist);
	        	service.startPosition = 0;

                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(com.dalvitix.dev16.greekaudiobible.R.string.Audio239662_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239662");
            }
        } else if (viewId == com.dalvitix.dev16.greekaudiobible.R.id.pause) {
			if (service != null) {
	            Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
	            startService(intent);
			}
        } else if (viewId == com.dalvitix.dev16.greekaudiobible.R.id.stop) {
			if (service != null) {
	            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
	            startService(intent);
			}
        } else if (viewId == com.dalvitix.dev16.greekaudiobible.R.id.prev) {
        	// Previous and next go to the service when it plays this playlist; otherwise they only
        	// move the local current index and redraw the list, without starting playback.
        	if (isPlayingPlaylist()) {
                Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                startService(intent);
        	} else {
	        	if (playlist != null) {
	        		playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
	        			adapter.notifyDataSetChanged();
	        	} else {
	        		Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
        	}
        } else if (viewId == com.dalvitix.dev16.greekaudiobible.R.id.next) {
        	if (isPlayingPlaylist()) {
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                startService(intent);
        	} else {
	        	if (playlist != null) {
	        		playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null)
	        			adapter.notifyDataSetChanged();
	        	} else {
	        		Toast.makeText(this, com.dalvitix.dev16.greekaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
        	}
        } else if (viewId == com.dalvitix.dev16.greekaudiobible.R.id.indicator_shuffle) {
        	// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
        	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dalvitix.dev16.greekaudiobible.R.string.audio_shuffle_is_on));
        	else
            	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dalvitix.dev16.greekaudiobible.R.string.audio_shuffle_is_off));
        } else if (viewId == com.dalvitix.dev16.greekaudiobible.R.id.indicator_repeat) {
        	// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        	// step.
        	Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dalvitix.dev16.greekaudiobible.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dalvitix.dev16.greekaudiobible.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dalvitix.dev16.greekaudiobible.R.string.repeat_is_off));
                    break;
            }
        }
	}

    /**
     * Expands the refresh item's action view as progress, or, before the menu exists, records the
     * request so onCreateOptionsMenu shows it later.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view when the item exists and always drops any recorded request.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

	/**
	 * Brings the seek bar, times, title and play/pause buttons into line with the service; they
	 * are live only while the service plays this playlist, and otherwise everything resets to "no
	 * track".
	 */
	private void refreshControls() {
        // Initialise our UI elements
        seekBar = (SeekBar)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.seekbar);
        // Nothing is updated when the layout has no seek bar.
        if (seekBar != null) {
        	if (service != null && isPlayingPlaylist()) {
        		seekBar.setEnabled(true);

        		if (service.hasTrack()) {
        			// There is a current audio track
                    
        			seekBar.setMax(service.getDuration());
        			
                    // Preserve an existing status title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.dalvitix.dev16.greekaudiobible.R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
        			int position = service.getPosition();
        			// -1 from the service means no position is known, so progress and the current
        			// time reset to 0 and "0:00".
        			if (position != -1) {
		                seekBar.setProgress(position);
		        		setCurrentTime(TimeFormat.format(position));
		            } else {
		            	seekBar.setProgress(0);
		                setCurrentTime("0:00");
		            }
		            int duration = service.getDuration();
		            if (duration != -1) {
		            	setTotalTime(TimeFormat.format(duration));
		            } else {
		            	setTotalTime("0:00");
		            }
		            
		            // While playing, progressUpdater is posted to run after 1000 ms, and it keeps
		            // reposting itself.
		            if (service.isPlaying()) {
		            	// Keep updating the progress while playing
		                seekBar.postDelayed(progressUpdater, 1000L);
		            }
		        } else {
		        	// There is no current audio track
		        	
		        	seekBar.setProgress(0);
		        }
                
                // Set listener to fire events if the user changes the seekbar progress
        		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        			// Only user drags seek, and only while the service still plays this playlist;
        			// the current time label follows the thumb in either case.
        			@Override
        			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        				if (fromUser && service != null) {
        					if (isPlayingPlaylist()) {
								service.seekTo(progress);
        					}
		            		setCurrentTime(TimeFormat.format(progress));
        				}
        			}
        			
        			@Override
        			public void onStartTrackingTouch(SeekBar seekBar) {
        			}
        			
        			@Override
        			public void onStopTrackingTouch(SeekBar seekBar) {
        			}
        		});
                
                // The button state follows the service; setPlayButtonState checks again that it
                // plays this playlist.
                setPlayButtonState(service.isPlaying());
        	} else {
        		seekBar.setEnabled(false);
        		seekBar.setProgress(0);
        		setPlayButtonState(false);
        		setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.dalvitix.dev16.greekaudiobible.R.string.no_track));
                stopTitleBlink();

                // The list is redrawn so rows lose any playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
        	}
        }
	}
	
	/**
	 * Launches service to load saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load "Audio239662_playlist.json" unless it is older than
		// maxAgeMillis; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
		// triggers an expansion.
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.action.LOAD", null, this, Audio239662_PlaylistManager.class);
		
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239662_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}
	
	/**
	 * Launches service to save playlist.
	 */
	private void savePlaylist() {
		// Saves through the manager, which takes the playlist from setCurrentPlaylist, so that
		// call must come before startService.
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.action.SAVE", null, this, Audio239662_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239662_playlist.json");
		
		Audio239662_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Pause shows only when isPlaying is true and the service plays this playlist; in every other
	 * case play shows. For example, while another playlist is playing, this screen shows play.
	 */
	private void setPlayButtonState(boolean isPlaying) {
    	boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.play);
        if (playButton != null) {
	        if (isPlayingPlaylist)
	        	playButton.setVisibility(View.GONE);
	        else
	        	playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.pause);
        if (pauseButton != null) {
	        if (isPlayingPlaylist)
	        	pauseButton.setVisibility(View.VISIBLE);
	        else
	        	pauseButton.setVisibility(View.GONE);
        }
	}

    /**
     * SHUFFLE keeps the current drawable and only applies the accent; every other mode resets the
     * shuffle drawable in the tint colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the repeat drawable in the accent, and
     * OFF or any other mode the repeat drawable in the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.dalvitix.dev16.greekaudiobible.R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.dalvitix.dev16.greekaudiobible.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one Toast is given the new text and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time labels are looked up once and cached; a missing view is ignored.
     */
    private void setTotalTime(String message) {
        if (totalTimeView == null)
    		totalTimeView = (TextView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.time_total);
        if (totalTimeView != null)
        	totalTimeView.setText(message);
    }

    private void setCurrentTime(String message) {
    	if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(message);
    }

    private void setTrackTitle(String message) {
        // The text is stored even when the view cannot be found, so it is still saved with the
        // instance state.
        statusText = message;

        if (trackTitleView == null)
    		trackTitleView = (TextView)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(message);
    }

    // Stops the blinking of the current time and leaves it visible
    private void stopTitleBlink() {
        // Acts only when the current time view has been looked up; stopping the timer leaves the
        // time visible whatever phase the blink was in.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks that the file
     * exists at the cache service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    // Moves the current position of the given playlist to the track the service is playing
    private void syncPlaylistPosition(Playlist updatedPlaylist) {
        // Aligns the current index of the updated playlist with the track the service is playing,
        // copies the service's playback state and hands the updated playlist to the service.
        if (service != null && updatedPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist equals the activity's playlist, no index search is
                // needed; only the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A different playlist in the service ends the method early, leaving the
                    // service untouched.
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is used while it still points at the
                    // service's current item; otherwise the item is searched in the updated
                    // playlist, first as an item and then by URI. For example, index 3 pointing at
                    // item X while Y plays, with Y at 5 in the updated list, gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = updatedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = updatedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the updated playlist's current index
                    // as it was.
                    if (updatedPlaylist.isValidIndex(index))
                        updatedPlaylist.setCurrentIndex(index);
                }
                updatedPlaylist.playbackState = service.getState();
            }
            service.setPlaylist(updatedPlaylist);
            service.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        // Type name reported to the base activity.
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each tick shows or hides the current time according to titleBlinkOn and then flips it; the
     * timer starts when playback pauses on this playlist and stopTitleBlink ends it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

	/**
	 * Updates the seek bar and current time from the service about once a second and reposts
	 * itself only while playing; a null service or seek bar, as after onStop, ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (service == null)
				return;

            if (seekBar == null)
                return;

			int position = service.getPosition();
			if (position != -1) {
                seekBar.setProgress(position);
        		setCurrentTime(TimeFormat.format(position));
            } else {
            	// A position of -1 is passed through, and the seek bar clamps it to 0.
            	seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

			if (service.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
	};
    
    /**
     * Defines interaction with the ServiceConnection. 
     */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the controls, starts the blink if the
		// service is paused on this playlist, then reconciles playlists and runs any pending
		// auto-play.
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			
			// Store the interface reference to the service
			ServiceBinder binder = (ServiceBinder) iservice;
			// serviceRef.get() may give null, so the later steps check service before using it.
			service = (AudioService) binder.serviceRef.get();
			// serviceBinding is left set here; onStop clears both flags when it unbinds.
			serviceBound = true;

			// Update the UI if the service is already playing media			
			refreshControls();

            // A paused service on this playlist makes the current time blink at once.
            if (service != null && isPlayingPlaylist()) {
                if (service.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Manage playlist, discarding it in favour of the service's
            // copy if they are the same type of playlist

            if (playlist != null && service != null) {
                // A service with no playlist, or an empty one, takes the local playlist without
                // starting playback.
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Playlist has not been set: set it
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                } else {
                    // Playlist has already been set: keep it
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.startPosition = 0;
                        service.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested auto-play track is played at most once and then cleared, so a later
                // reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    if (service.isStopped() ||
                        (service.isPaused() && !playlist.isSamePlaylist(service.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Manage shuffle, repeat modes

            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the service reference is kept until onDestroy.
			serviceBound = false;
		}
    };

    // For cache service

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {

            // Store the interface reference to the service
            ServiceBinder binder = (ServiceBinder) iservice;
            // Same binder pattern as the playback connection; the cache service may be null if the
            // reference is gone.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            if (cacheService != null) {
                // The shared cache file is selected before this playlist's own cache file is
                // merged into it.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio239662_cache.dat");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The fetch reference is dropped when the cache service goes away.
            pendingFetch = null;
        }
    };

    /**
     * Receives broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    		// Ringtone has been set successfully
	    	} else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
	    		// Error occurred while setting ringtone
	    	}
		}
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
     * failed load starts an expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	// Loaded playlist: whether the service should follow is decided first, modes are read
	    	// from preferences, then the new playlist replaces the local one, is aligned with the
	    	// service, shown, saved and, when allowed, handed to the service.
	    	if ("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// Playlist has loaded

                boolean setServicePlaylist = (service != null &&
                                            (service.getPlaylist() == null ||
                                             service.getPlaylist().isSamePlaylist(playlist)));

                // Save repeat, shuffle modes on possibly updated playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the swap so the new playlist carries the user's stored
                // modes rather than those it was loaded with.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist updatedPlaylist = Audio239662_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistPosition(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded copy is saved straight away; the expanded branch below does not
                    // save here, because the EXPAND request already asked for a save.
                    savePlaylist();

                    // Only if user hasn't played different playlist

                    if (setServicePlaylist) {
                        // Only a service with no playlist, or with the same playlist, receives the
                        // new one, so a different playlist that was started elsewhere keeps
                        // playing.
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    refreshControls();

                    // After the controls refresh, a paused service on this playlist restarts the
                    // blink.
                    if (service != null && isPlayingPlaylist()) {
                        if (service.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }

	    	} else if ("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// Playlist could not be retrieved: must expand it

	    		expandPlaylist();

	    	} else if ("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		// Playlist has been expanded

                boolean setServicePlaylist = (service != null &&
                                            (service.getPlaylist() == null ||
                                             service.getPlaylist().isSamePlaylist(playlist)));

                // Save repeat, shuffle modes on possibly updated playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same steps as the loaded branch, except there is no save and the refresh
                // progress is hidden at the end.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist updatedPlaylist = Audio239662_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistPosition(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only if user hasn't played different playlist

                    if (setServicePlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshing();

	    	} else if ("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    		// Playlist has been saved

	    	} else if ("com.dalvitix.dev16.greekaudiobible.Audio239662.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		// Error occurred
	    		
	    		String statusText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
        		if (statusText != null) {
        			// The STATUS extra is parsed with valueOf, so it must be the name of a
        			// PlaylistStatus constant; only ERROR_EXPANDING changes anything, by hiding
        			// the progress.
        			PlaylistStatus status = PlaylistStatus.valueOf(statusText);
        			switch (status) {
	        			case ERROR_EXPANDING:
	        				// Could not expand playlist
	        				hideRefreshing();
	        				break;
	        			case ERROR_LOADING:
	        				// Could not load saved playlist
	        				break;
	        			case ERROR_SAVING:
	        				// Could not save playlist
	        				break;
	        			default:
                            break;
	        		}
        		}
	    	}
		}
    }

    /**
     * Applies playback broadcasts to the controls, but drops every broadcast while the service is
     * not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Ignore status updates not for current playlist.
                return;
            }
			if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				// The state name goes through PlaybackState.valueOf, which throws for a null or
				// unknown name.
				String statusName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
	    		
	    		switch (AudioService.PlaybackState.valueOf(statusName)) {
		    		// Preparing shows the new title and the pause button, stops the blink and
		    		// resets progress to 0 before the track starts.
		    		case Preparing:
	                    if (service != null)
                            setTrackTitle(service.getNowPlayingText());
	                    setPlayButtonState(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        	seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                    
	                    break;
		    		// Stopped looks the seek bar up again if needed, resets progress, shows play,
		    		// stops the blink, and blanks the title unless it already shows the no-track
		    		// text.
		    		case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(com.dalvitix.dev16.greekaudiobible.R.id.seekbar);

                        if (seekBar != null)
                        	seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                    setPlayButtonState(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(com.dalvitix.dev16.greekaudiobible.R.string.no_track))) {
                            setTrackTitle("");
                        }

	                    break;
		    		// Playing runs a full refresh, which also restarts the progress updater.
		    		case Playing:
                        refreshControls();

                        setPlayButtonState(true);
                        stopTitleBlink();
	                    break;
		    		// Paused shows play and starts blinking the current time.
		    		case Paused:
	                    setPlayButtonState(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
	                    break;
	    		}

                // The list is redrawn after any state change so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
        			adapter.notifyDataSetChanged();
	    	} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the seek bar and time label only when the seek bar
                    // view exists.
                    int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string; while stopped with a real title, an
				// incoming text is replaced by "" so the title stays blank.
				if (text == null || text.length() == 0)
					text = getString(com.dalvitix.dev16.greekaudiobible.R.string.no_track);
                else if (service != null &&
                         service.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(com.dalvitix.dev16.greekaudiobible.R.string.no_track))) {
                    text = "";
                }

				setTrackTitle(text);
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line; a broadcast without a message
				// changes nothing.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}
    }

    /**
     * Runs on a background thread and reconciles the cache records of each playlist track with the
     * files on disk and the player's state; its activity field must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio239662 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            String url;
            // Without a playlist or a bound cache service, no record is touched and the task
            // returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean allowEnumerating = CacheSettings.isCacheEnabled();
                boolean allowAutoQueueing = CacheSettings.isAutoDownloadEnabled();

                // With a bound player, the current track's state is corrected as well; without
                // one, only file existence is checked, further below.
                if (activity.service != null) {
                    // Check if currently-playing playlist is this one,
                    // and correct state of currently-playing track.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());

                    // When the service plays another playlist, tracks are compared with
                    // AudioItem.empty().
                    AudioItem currentTrack = (playingThisPlaylist
                                                ? activity.service.getCurrentItem()
                                                : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // The loop checks for cancellation on each track, so onStop can end it
                        // between tracks.
                        if (isCancelled())
                            break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        url = track.uri;
                        boolean isCurrentTrack = track.isSameAs(currentTrack);

                        if (activity.cacheService.isReady(url)) {
                            CacheItem item = activity.cacheService.getItem(url);

                            // A record marked downloaded whose file is missing is marked not
                            // downloaded; with enumeration disabled, exists is false, so every
                            // downloaded record is cleared.
                            if (item.downloaded) {
                                // Change cached item to non-cached
                                // if it doesn't exist.
                                boolean exists = allowEnumerating && activity.cachedFileExists(item.fileName);

                                if (!exists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    modified = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = allowEnumerating && activity.cachedFileExists(item.fileName);

                                if (exists)
                                    activity.cacheService.setDownloaded(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                modified = true;
                            }

                            CacheItem.CacheState status = item.state;

                            // Queued remote, non-live tracks are requested again when
                            // auto-download is on.
                            if (allowAutoQueueing && status == CacheItem.CacheState.QUEUED) {
                                if (track.isRemote()) {
                                    if (!track.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(track.uri);
                                    }
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // The current track takes STREAMING or PLAYING from the service while it
                        // plays, or PAUSED when paused; a stopped service leaves its state as it
                        // is.
                        if (playingThisPlaylist && isCurrentTrack) {
                            // Correct status of currently-loaded item
                            boolean playing = activity.service.isPlaying();
                            if (playing) {
                                if (activity.service.isStreaming())
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                modified = true;
                            } else if (activity.service.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run, with the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        url = track.uri;

                        if (activity.cacheService.isReady(url)) {
                            CacheItem item = activity.cacheService.getItem(url);

                            if (item.downloaded) {
                                boolean exists = allowEnumerating && activity.cachedFileExists(item.fileName);

                                if (!exists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    modified = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = allowEnumerating && activity.cachedFileExists(item.fileName);

                                if (exists)
                                    activity.cacheService.setDownloaded(url, true);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            // Reports whether any record changed, so onPostExecute can skip a redraw.
            return new Boolean(modified);
        }

        /**
         * Runs on the main thread and redraws the list only when the task was not cancelled and a
         * record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Cancellation needs no cleanup, since the task holds no resources of its own.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
