/*
 * Runs a screen that lists an audio playlist, drives playback through a bound AudioService, and
 * keeps cache state in step through a bound AudioCacheService. The playlist is either built
 * straight from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio41035_PlaylistManager, which answers with local broadcasts. Receivers and both service
 * bindings are set up in onStart and torn down in onStop, and broadcasts about another playlist
 * are ignored. Shuffle and repeat modes are kept in a named preferences file. The list scroll
 * position is kept in the activity's own preferences. Option and long-press menus lead to sharing,
 * track info dialogs, downloads and ringtone setting, which runs through a settings-then-storage
 * permission chain.
 */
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
import android.os.Parcelable;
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
 * Acts as the click listener for the transport buttons and as both adapter callbacks. The adapter
 * is built with this activity passed for each listener, so item taps come back through onItemClick
 * and long presses through onCreateItemContextMenu.
 */
public class Audio41035 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean enableTrackInfo = true;
	/**
	 * Held in a static field, so one helper serves every instance of this screen.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Whether the screen is enabled is decided by the shared helper, which is asked with the fixed
	 * key "none".
	 */
	@Override protected final boolean isActivityEnabled() { return activityHelper.isEnabled(this, "none"); }

	@Override
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio41035_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	// music controls

	private int primaryColor = 0xdfffffff;
	/**
	 * Both colors start as a partly transparent white (alpha 0xdf) and are replaced by
	 * applyThemeColors. Primary tints the main controls and time texts. Secondary tints the
	 * shuffle and repeat indicators while those modes are off.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * Set only when applyColors receives a background other than -1, then painted onto the
	 * controls bar.
	 */
	private int controlsBackgroundColor;

	/**
	 * When true, the first track is played as soon as both a playlist and the service are present.
	 * onCreate sets it false, and each place that acts on it clears it again.
	 */
	private boolean playFirstOnLoad;

	// common
    private LocalBroadcastManager broadcastManager;
	/**
	 * The three receivers are created in onStart only while their field is null and are nulled in
	 * onStop after unregistering. This gives one registration per start/stop cycle.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Becomes true in onServiceConnected and false in onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Mirrors serviceBound for the cache service connection.
	 */
	private boolean cacheServiceBound;

	/**
	 * Set as soon as bindService is called, so a second onStart or a playTrack call does not bind
	 * again while the first connection is still pending.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Used only as the index handed to TrackNames when a share text would otherwise be empty. It
	 * starts at -1.
	 */
	int currentIndex = -1;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true whenever the playlist
	 * is expandable and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the playlist manager through load, expand and save. False
	 * when onCreate builds it straight from resources.
	 */
	private boolean playlistIsExpandible;
	private int pendingRequestType = -1;	// for set ringtone and notification sound
	/**
	 * Track index waiting on a permission or settings answer, or -1. It is always set and cleared
	 * together with pendingRequestType.
	 */
	private int pendingRequestIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single toast is reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * True while the track info dialog is up. Its OK button or cancel clears it, and it is saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog. It is captured on save and reapplied after the description
	 * text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, so a recreated screen knows
	 * info was in progress and loads the playlist with a zero age.
	 */
	AudioItem pendingItem;
	/**
	 * The running info loader. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTrackInfoTask;
	/**
	 * Texts shown by dialog 2. Empty or null values hide the matching section, and all of them are
	 * saved and restored with the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Compared with an item's uri by isHtmlChanged. Being volatile, a write on any thread is seen
	 * by reads on other threads.
	 */
	volatile String lastHtml;
    /**
     * Non-null only while the refresh action is kept in the menu. The refresh animation methods
     * act on it.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed. onCreateOptionsMenu starts it
	 * once the item is found.
	 */
	private boolean startProgressWhenReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    // music controls
    private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * Looked up lazily by setTrackTitle. It is nulled in onStop and after playTrack, so the next
     * title update finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Reassigned from the layout on every refreshPlaybackState call. It is nulled in onStop, which
     * also ends the progress updater loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when both
     * are the same playlist, or by the playlist manager's loaded or expanded one.
     */
    private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is played once the service
	 * is present and then reset to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * These flags decide which long-press entries appear and whether share shows as a toolbar
	 * action. Each handler checks its flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved with the
	 * state and compared with the no-track text to decide whether the title should be reloaded.
	 */
	private String statusText;
	/**
	 * Flips on every blink tick to alternate the current time between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the thread that constructs it, which is
	 * the main thread for an activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at creation, or -1 if no display was returned.
	 */
	private int rotation = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask trackInfoLoader;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * These codes serve three roles at once: the value kept in pendingRequestType, the permission
     * request code, and the switch key in onRequestPermissionsResult.
     */
    static final int REQUEST_SET_RINGTONE = 1;
	static final int REQUEST_SET_NOTIFICATION = 2;
	static final int REQUEST_SET_ALARM = 3;
	/**
	 * Activity result code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_OPEN_WRITE_SETTINGS = 50;
	/**
	 * Keys in the named audio preferences file. Each holds an enum constant name, read back with
	 * valueOf.
	 */
	private static final String STORED_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String STORED_REPEAT_MODE = "REPEAT_MODE";

	// life cycle

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// True when the restored state had the info dialog showing or an item still pending.
		// Either case makes the playlist load ask for a zero age.
		boolean gettingTrackInfo;

        super.onCreate(savedInstanceState);
        // All receivers here are registered with this local manager, so they only hear broadcasts
        // sent inside this app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio41035_activity_title);

		// The controls stub is inflated into its layout. With the inflated id set to NO_ID, the
		// inflated root keeps the id given in its own layout file.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View normal = viewStub.inflate();
			if (normal == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

        // The button fields are still null on a fresh instance, so these lookups run. The same
        // lazy lookup is repeated in updatePlayPauseButtons.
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes never alter the list's own size, so
        // layout can skip remeasuring it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the info dialog texts, status text and refresh flags written by
        // onSaveInstanceState. Missing keys come back as null, false or 0.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null parcelable means an info request was in flight when the state was saved.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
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
            if (statusText != null)
            {
                // Puts the last title back on screen at once, before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandible = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	gettingTrackInfo = false;
        }

		Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

		// music controls

        if (!Audio41035_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Not busy: decide from the resource arrays whether the playlist must go through the
            // manager or can be built here.
            playlistIsExpandible = Playlist.isExpandable(this,
                    R.array.Audio41035_track_types,
                    R.array.Audio41035_track_files);
            if (playlistIsExpandible)
            {
            	needRefreshAction = true;
                // The age limit is one day (86,400,000 ms) on a normal start and 0 when the info
                // dialog was showing or pending. The manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
				// Builds the playlist synchronously from the titles, descriptions, files and types
				// arrays, with the stored shuffle and repeat modes.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio41035/playlist_351623_214224_41035";

                Playlist.PlaylistExpander builder = playlistExpander.addTracks(this,
                        R.array.Audio41035_track_files,
                        R.array.Audio41035_track_titles,
                        R.array.Audio41035_track_descriptions,
                                R.array.Audio41035_track_types);

				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
				// The id is the class name, so it is identical for every instance of this screen.
				builder.id = getClass().getName();

				playlist = builder.build();

				// Creates the adapter for the newly built list and may start playback if the
				// service is already connected.
				refreshPlaylistAdapter();
            }
        }
        else
        {
			// The manager is busy. The expandable flag is recomputed only on a fresh start,
			// because a restored state already carried its saved value.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistIsExpandible = Playlist.isExpandable(this,
						R.array.Audio41035_track_types,
						R.array.Audio41035_track_files);
			}

			// An expansion in progress keeps the refresh spinner going. It is stopped by the
			// PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
			if (Audio41035_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
        }

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ADS

        LinearLayout adsContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad container may be absent from the layout, and a null container is passed to
        // AdHelper as is.
        AdHelper.loadAd(this, adsContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

		// -1 takes the text color from the toolbar theme, and the controls are tinted to match.
		applyThemeColors(-1);
	}

	// -1 takes the text color from the toolbar theme
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			// If the toolbar theme attribute resolves to 0, primaryColor keeps its previous value,
			// which is the initial partly transparent white on first use.
			int t = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (t != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, t));
			}
		}
		else
		{
			primaryColor = color;
		}

		// Secondary starts equal to primary and is then derived from the theme when one exists.
		// Without a theme, both indicators are tinted the same as the main controls.
		secondaryColor = primaryColor;

		int t = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (t != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, t), primaryColor);
		}

		ImageView controlPlay = (ImageView) findViewById(R.id.play);
		if (controlPlay != null)
		{
			controlPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView controlPause = (ImageView) findViewById(R.id.pause);
		if (controlPause != null)
		{
			controlPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// One variable is reused in turn for the title, current time and total time texts, all set
		// to the primary color.
		TextView currentTime = (TextView) findViewById(R.id.track_title);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}
		currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}
		ImageView controlPrevious = (ImageView) findViewById(R.id.prev);
		if (controlPrevious != null)
		{
			controlPrevious.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView controlNext = (ImageView) findViewById(R.id.next);
		if (controlNext != null)
		{
			controlNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView playlistControlShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (playlistControlShuffle != null)
		{
			playlistControlShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView playlistControlRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (playlistControlRepeat != null)
		{
			playlistControlRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		currentTime = (TextView) findViewById(R.id.time_total);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void applyColors(int backgroundColor, int textColor)
	{
        // A background of -1 leaves the controls bar as it is. The text color is passed on
        // unchanged, so -1 there also falls back to the theme.
        if (backgroundColor != -1)
        {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

		applyThemeColors(textColor);
	}

	private static String getEventPrefix()
	{
		// Lowercasing the constant gives "audio", so the method returns "audio_event".
		String prefix = "Audio".toLowerCase();
		return prefix + "_" + "event";
	}

    @Override protected void onStart()
	{
		super.onStart();

		// Player type is refreshed on every start, so a preference change made elsewhere is picked
		// up on return.
		playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, and onStop unbinds them together. The requested flag
        // stops a repeat bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested)
        {
			serviceBindRequested = true;
			// The START action with player type 0 is delivered through the bind intent.
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, android.app.Service.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, android.app.Service.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Playback broadcasts are handled by AudioServiceReceiver, which ignores them unless
            // the service is on this playlist.
            IntentFilter serviceFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
			}
        }

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Load, not-loaded, save, expand and error results from the playlist manager all
			// arrive here.
			IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

        // On a first start audioService is still null, so the controls show the no-track state
        // until onServiceConnected refreshes them again.
        refreshPlaybackState();
	}

	@Override protected void onRestart()
	{
		super.onRestart();

        // On return from the background, an expandable playlist is synced with the manager.
        // EXPANDED starts an expansion again, SAVED reloads the file with a one-day age, and any
        // other status does nothing.
        if (playlistIsExpandible)
        {
            AdHelper.refresh();

            PlaylistStatus playlistManagerStatus = Audio41035_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpansion();
            }
            else if (playlistManagerStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

    @Override protected void onResume()
	{
        super.onResume();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onPause()
	{
		super.onPause();

        // Saves the list scroll position and the playlist's playback state and index before the
        // screen can be killed.
        savePlaylistState();

        retainingConfig = false;
	}

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        LinearLayout adsContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adsContainer);
    }

    @Override protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is itself saving or expanding, so the two writes do
		// not overlap.
		if (playlistIsExpandible &&
                !Audio41035_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling with interruption stops the loop between items, since the loop checks
		// isCancelled on every pass.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding happens when the connection has completed or is still pending. Both flags are
		// cleared together, so the next onStart binds again.
		if (serviceBound || serviceBindRequested)
        {
            // Both connections are unbound, which matches the paired bind in onStart.
            unbindService(serviceConnection);
            unbindService(cacheServiceConnection);
        	serviceBound = false;
    		serviceBindRequested = false;
        }

		// Unregisters the receivers registered in onStart. Nulling them lets the next onStart
		// register fresh ones.
		if (audioServiceReceiver != null)
        {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so later lookups hit the current layout. A null seekBar
		// also makes the progress updater return without reposting.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action view and clears any deferred start request.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A fetch still running when the screen goes away is cancelled, and its item dropped, so
		// its result is not applied to a dead activity.
		if (pendingTrackInfoTask != null)
		{
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingItem = null;

        audioService = null;
		// Stops the pause blink and leaves the current time visible.
		stopTimeBlink();

		super.onDestroy();
	}

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the screen is being recreated for a configuration change. The next onPause
        // clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle lastState)
	{
		super.onSaveInstanceState(lastState);

		// Written only when present, which matches the null check on restore.
		if (pendingItem != null)
		{
			lastState.putParcelable("GettingTrackInfo", pendingItem);
		}
		lastState.putString("LastBad7Html", lastHtml);

        lastState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog shows. Otherwise the key is absent
		// and restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				lastState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        lastState.putString("TrackInfoTitle", trackInfoTitle);
        lastState.putString("TrackInfoAlbum", trackInfoAlbum);
        lastState.putString("TrackInfoArtist", trackInfoArtist);
        lastState.putString("TrackInfoYear", trackInfoYear);
        lastState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        lastState.putString("TrackInfoDescription", trackInfoDescription);

        lastState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        lastState.putBoolean("NeedRefreshAction", needRefreshAction);
        lastState.putBoolean("PlaylistIsExpandable", playlistIsExpandible);
        lastState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// audio

	private void startPlaylistExpansion()
	{
		// Hands the manager an empty playlist carrying the shared path, modes and id, then sends
		// EXPAND with the resource ids and file name. The result comes back as a PLAYLIST_EXPANDED
		// or ERROR broadcast.
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41035_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio41035/playlist_351623_214224_41035";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio41035_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41035_track_files);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41035_track_titles);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41035_track_descriptions);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41035_track_types);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41035_playlist.json");
		// Asks the manager to write the expanded playlist to the JSON file once expansion ends.
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter()
	{
		// Does nothing before onCreate has found the list view.
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter. Later calls only swap the playlist into it, which
		// keeps the list's scroll state.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41035));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Scroll position comes from the activity's own preferences as written by
			// savePlaylistState, with 0 when none is stored.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Playback is started only when both the playlist and the service exist. Otherwise the
		// request waits for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A stopped service, or one paused on another playlist, is taken over. A service
				// paused on this playlist is left for the user to resume. For example, paused on
				// this list with autoPlayTrack 3, nothing plays, but the request is still reset to
				// -1.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request, returns early and leaves the flag untouched.
				if (!playFirstOnLoad)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			playFirstOnLoad = false;
		}
	}

	// service

	public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            // Broadcasts for another playlist are dropped, so playback started from another screen
            // never changes these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

			if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name. Enum.valueOf throws for
				// any other text, and for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
					case Preparing:
						// Preparing shows the pause button early and resets the position to 0:00
						// before any progress arrives.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// After onStop the seek bar field is null, so it is looked up again before
						// being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Blanks the title unless it already reads as the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing refreshes the whole control state, which also posts the
						// one-second progress updater.
						refreshPlaybackState();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused starts the blink of the current time.
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
						break;
					default:
						break;
				}
                // Every state change redraws the rows, so each row's playing mark follows the
                // service.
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
					// Position is in the same units as the seek bar maximum, which
					// refreshPlaybackState sets from getDuration.
					int seekPosition = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. A real text is blanked instead when
				// the service is stopped and the title shows something other than no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
				// A service error replaces the title when it carries a message.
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
			if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or already plays the one shown here.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences before the swap, so the loaded playlist takes
                // the user's stored modes rather than those written in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newlyLoadedPlaylist = Audio41035_PlaylistManager.getCurrentPlaylist();
				if (newlyLoadedPlaylist != null)
				{
					playlist = newlyLoadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					// Passes the loaded list to the service while keeping its current track
					// position, then redraws the list and the indicators.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the playlist back at once through the manager, now carrying the
					// stored modes.
					savePlaylist();

					// When the service was idle or on this playlist, it is pointed at the new
					// instance again with start position 0.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackState();
					// A service paused on this playlist gets its time blink again, since the
					// refresh above stopped it.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (timeBlinker != null)
						{
							timeBlinker.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the playlist is rebuilt from resources through an
				// expansion.
				startPlaylistExpansion();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load, except that no save is sent, since the expand request
				// already asked for one.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newlyLoadedPlaylist = Audio41035_PlaylistManager.getCurrentPlaylist();

				if (newlyLoadedPlaylist != null)
				{
					playlist = newlyLoadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatus = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					// Only an expansion error has a visible effect, which is stopping the spinner.
					switch (PlaylistStatus.valueOf(playlistStatus))
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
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

	// keeps the service's playlist position when a reloaded playlist replaces it
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// Compares the service playlist with the field playlist, not with the argument.
				// When they differ, the service must hold the same logical playlist as
				// newPlaylist, or the method returns and leaves the service alone.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only if its item matches the service's
					// current item. Otherwise the item is searched in the new list, first as an
					// item and then by uri. For example, index -1 with the current item at
					// position 7 of the new list gives 7.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// -1 or an out-of-range result leaves the new list's index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so savePlaylistState later
				// records a real state for it.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no playlist or the checks above passed. The service
			// then plays from the new instance, starting at position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service. The null checks below allow for
            // serviceRef.get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service is given this screen's playlist with auto-play off, so binding
                // alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
                }
                else
                {
					// When the service already plays this playlist, the screen adopts the
					// service's instance. Index and state then stay shared, and the adapter is
					// switched to it.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
                }

				// Requests that waited for the service are carried out now, and each is consumed
				// after one play.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad)
				{
					playTrack(0);
					playFirstOnLoad = false;
				}
            }

			// Indicators are redrawn from the stored modes once the service exists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
                // The shared cache file is selected first, then this screen's own cache file is
                // merged into it.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio41035_cache.dat");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The loader reference is dropped along with the cache connection.
            trackInfoLoader = null;
        }
    };

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback, off the main thread. It returns whether any entry changed, and onPostExecute
	 * redraws the list when one did. The activity field must be set before execute, since
	 * doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio41035 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;

            boolean isDirty = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist playing, an empty item stands in for the current one,
					// so no row here counts as the current track.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						String fromUri = audioItem.uri;
						boolean sameTrack = audioItem.isSameAs(currentItem);

						if (activity.audioCacheService.isReady(fromUri))
						{
							CacheItem item = activity.audioCacheService.getItem(fromUri);

							// An entry marked downloaded is reset when caching is off, the file
							// name is empty, or the file is gone. For example, "a.mp3" missing
							// from the cache path makes it not downloaded and dirty.
							if (item.downloaded)
							{
								boolean valid = cacheEnabled && activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getPath(item.fileName)).exists());
								if (!valid)
								{
									activity.audioCacheService.setDownloaded(fromUri, false);
                                    isDirty = true;
                                }
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean valid = cacheEnabled && activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getPath(item.fileName)).exists());
								if (valid)
								{
									activity.audioCacheService.setDownloaded(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}

                                isDirty = true;
                            }

							CacheItem.CacheState status = item.state;
							// Queued remote items that are not live streams are sent to the
							// downloader when auto-download is on.
							if (autoDownload && status == CacheItem.CacheState.QUEUED)
							{
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.requestDownload(audioItem.uri);
                                }
							}
							else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
							{
								if (!samePlaylist || !sameTrack)
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);

                                    isDirty = true;
                                }
							}
						}

						// The current track's cache status mirrors the service: streaming, playing
						// or paused.
						if (samePlaylist && sameTrack)
                        {
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}

                                isDirty = true;
                            }
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);

                                isDirty = true;
                            }
                        }
					}
				}
				else
				{
					// audio service not active
					int count = activity.playlist.size();
					// Without the service, only the download flags are checked against the files.
					// Playback statuses are left as they are.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;

							if (activity.audioCacheService.isReady(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.downloaded)
								{
									boolean valid = cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (!valid)
									{
										activity.audioCacheService.setDownloaded(fromUri, false);
										isDirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean valid = cacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (valid)
									{
										activity.audioCacheService.setDownloaded(fromUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									isDirty = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService playlistCacheService = activity.audioCacheService;
			}

			return new Boolean(isDirty);
		}

		@Override
		protected void onPostExecute(Object result)
		{
            Boolean isDirty = (Boolean) result;

			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && isDirty && activity.recyclerView != null)
			{
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
    {
        // The preference default is a valid name, so the result is non-null whenever the
        // preferences file is available. The fallback chain below runs only when
        // getAudioPreferences returns null.
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            String mode = preferences.getString(STORED_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored text that is not a ShuffleMode constant name makes valueOf throw.
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

	private Playlist.RepeatMode getRepeatMode()
    {
        // Same scheme as getShuffleMode, with OFF as the stored default and final fallback.
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            String mode = preferences.getString(STORED_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

	// shared preferences

	private SharedPreferences getAudioPreferences()
	{
		// A named file that any activity can open by this name. The list scroll position goes
		// instead to the per-activity getPreferences file.
		return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toasterMessage)
    {
        // The new mode is pushed to the service, the screen playlist, the indicator and the
        // preferences. commit writes synchronously, so the value is stored before the toast shows.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(STORED_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toasterMessage != null && toasterMessage.length() > 0)
        {
            showToast(toasterMessage);
        }
    }

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toasterMessage)
    {
        // Choosing SHUFFLE reshuffles the screen's playlist on every selection, even when it was
        // already shuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled on its own only when it is a different playlist.
                // A matching one only gets the mode.
                if (playlist == null || !servicePlaylist.isSamePlaylist(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(STORED_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toasterMessage != null && toasterMessage.length() > 0)
        {
            showToast(toasterMessage);
        }
    }

    private void savePlaylistState()
	{
		int index = 0;
		if (layoutManager != null)
		{
			// -1 means no row is fully visible and is stored as 0. For example, a list scrolled
			// halfway through row 3 with row 4 fully shown stores 4.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index != -1 ? index : 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						AudioService.PlaybackState playerState = playlist.playbackState;
						// This assumes playlist.playbackState is non-null whenever a playlist exists.
						// name() would throw on a null state.
						editor.putString("playerState", playerState.name());

						// -1 is stored as is when no track is selected.
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					editor.commit();
				}
			}
		}
	}

	// menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

    	// Share is shown as a toolbar action with the share icon, or removed from the menu when
    	// disabled.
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

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now that the item is known.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		// Menu inflation is finished by the base class with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null)
        {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null)
            {
                // Checks the submenu entry matching the stored shuffle mode. Any mode outside the
                // two cases leaves the "on" entry chosen.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem imageMenuItem = modeMenu.findItem(id);
                if (imageMenuItem != null)
                {
                    imageMenuItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null)
            {
                // Checks the entry matching the stored repeat mode. OFF is the starting choice if
                // no case matches.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem imageMenuItem = modeMenu.findItem(id);
                if (imageMenuItem != null)
                {
                    imageMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;
		switch (item.getItemId())
		{
            case R.id.refresh:
                {
                    // The scroll position is saved first, so the reloaded list can return to it
                    // after expansion.
                    savePlaylistState();

                    startPlaylistExpansion();

					getEventPrefix();
					getString(R.string.Audio41035_activity_title);
					// Both an event and an action are logged for a refresh.
					Analytics.logEvent("Audio", "Refresh", "Audio41035");
					Analytics.logAction("Audio", "Refresh", null);

					itemHandled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
			// The shuffle entries leave itemHandled false, so the item is also passed to the base
			// class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat entries act only when a playlist exists. Otherwise they fall through to the
			// base class.
			case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
				break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
			case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
				break;
            case R.id.share:
                {
                    // The share text prefers the service's track, made from its title and, for
                    // remote items, its uri. Otherwise the screen playlist's selected item is
                    // used, and as a last resort TrackNames. For example, title "T" with remote
                    // uri U gives the listening-to text for T, then a space and U.
                    String prefixText = "";
					if (audioService != null && audioService.hasTrack())
					{
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						{
							prefixText = getString(R.string.listening_to, trackTitle);
						}

						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote())
						{
                            boolean addSpace = prefixText.length() > 0;
                            prefixText += (addSpace ? " " : "") + audioItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						prefixText = getListeningToText(playlist.getCurrentItem());
					}

                    String shareText = prefixText;
                    if (shareText.length() == 0)
                    {
                        shareText = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                }
				itemHandled = true;
                break;
			case R.id.stop:
				if (audioService != null)
				{
					// Stop is sent as a service start with the service's own stop action.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				itemHandled = true;
				break;
		}

		// Anything not handled above goes to the base class.
		if (!itemHandled)
		{
			itemHandled = super.onOptionsItemSelected(item);
		}
		return itemHandled;
	}

    private boolean isPlayingThisPlaylist()
	{
		// True only when the service and playlist both exist and the service holds the same
		// logical playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The group id of a context entry selects the action, and the item id carries the track index.
	 */
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_TRACK_INFO = 6;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_SET_RINGTONE = 1;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_SET_NOTIFICATION = 2;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_SET_ALARM = 3;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_SHARE = 4;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_DOWNLOAD_NOW = 11;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_DOWNLOAD = 12;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_DOWNLOAD_CANCEL = 13;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_PLAY = 14;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_STOP = 15;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_PAUSE_ACTIVE = 16;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_STOP_ACTIVE = 17;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_SET_PROGRESS_ZERO = 18;
	private final int MENU_ITEM_ON_LONG_CLICK_GROUP_DELETE_FILE = 19;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// An invalid index gives an empty menu with no header.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item itself exists. Without one, a generic
				// header is shown instead.
				menu.add(MENU_ITEM_ON_LONG_CLICK_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, as hasTelephony decides.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_ITEM_ON_LONG_CLICK_GROUP_SET_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled)
			{
				menu.add(MENU_ITEM_ON_LONG_CLICK_GROUP_SET_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled)
			{
				menu.add(MENU_ITEM_ON_LONG_CLICK_GROUP_SET_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(MENU_ITEM_ON_LONG_CLICK_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the track index, because every entry was added with trackIndex as its id.
		// -1 belongs to another menu.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
			case MENU_ITEM_ON_LONG_CLICK_GROUP_SET_RINGTONE:
                // The flag is checked again, since the menu can outlive a change. Write-settings
                // access comes first; if it is missing, the user is sent to the system screen, and
                // onActivityResult continues the chain.
                if (!ringtoneEnabled)
                {
                    break;
                }
                if (canWriteSettings())
                {
                    checkStoragePermissionThenSet(REQUEST_SET_RINGTONE, trackIndex);
                }
                else
                {
                    checkWriteSettingsThenSet(REQUEST_SET_RINGTONE, trackIndex);
                }
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_SET_NOTIFICATION:
				if (!notificationSoundEnabled)
				{
					break;
				}
                if (canWriteSettings())
                {
                    checkStoragePermissionThenSet(REQUEST_SET_NOTIFICATION, trackIndex);
                }
                else
                {
                    checkWriteSettingsThenSet(REQUEST_SET_NOTIFICATION, trackIndex);
                }
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_SET_ALARM:
				if (!alarmSoundEnabled)
				{
					break;
				}
                if (canWriteSettings())
                {
                    checkStoragePermissionThenSet(REQUEST_SET_ALARM, trackIndex);
                }
                else
                {
                    checkWriteSettingsThenSet(REQUEST_SET_ALARM, trackIndex);
                }
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_SHARE:
				if (!shareEnabled)
				{
					break;
				}
				Intent shareIntent = null;
				// Shares the long-pressed row's item rather than the playing one, with toasts when
				// the item or playlist is missing.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						String shareText = getListeningToText(item);
						if (shareText.length() == 0)
						{
							shareText = getString(R.string.listening_to, TrackNames.getName(this, currentIndex));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						item.type.isLiveStream();
						// The item is parked in pendingItem, and the progress dialog's prepare
						// step starts the fetch.
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_DOWNLOAD_NOW:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, so it is
						// not merged with an earlier one that has an equal intent.
						int intentId = IdGenerator.next();
						Playlist playlistToRestore = playlist;
						String trackTitle = item.title;

						// plays the track once its download has finished
						Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
						if (playlistToRestore != null)
						{
							playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", playlistToRestore.id);
						}
						playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41035_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", trackTitle);
						}
						// A PendingIntent for the manager's load of this playlist file travels
						// inside the play intent.
						Intent loadIntent = Audio41035_PlaylistManager.createLoadIntent(this, "Audio41035_playlist.json");
						playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);
						if (pendingPlayIntent != null)
						{
							// A bound cache service is called directly. Otherwise the same
							// download is started through a service intent with the same uri and
							// auto-play intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(item.uri, false, true, pendingPlayIntent);
							}
							else
							{
								Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(intent);
							}

							getEventPrefix();
							getString(R.string.Audio41035_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio41035");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					// Queues a plain download without auto-play, only for remote items that are
					// not live streams.
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.requestDownload(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_DOWNLOAD_CANCEL:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_PLAY:
			{
				playTrack(trackIndex);

				getEventPrefix();
				getString(R.string.Audio41035_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio41035");
			}
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_STOP:
			{
				playTrack(trackIndex);

				getEventPrefix();
				getString(R.string.Audio41035_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio41035");
			}
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_PAUSE_ACTIVE:
				// Pause and stop act only when the service plays this playlist and the index is
				// valid. Auto-play is turned off first.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_STOP_ACTIVE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_SET_PROGRESS_ZERO:
				if (audioService != null && playlist != null)
				{
					boolean resetProgress = false;
					// On the active playlist, the player also seeks to 0 as well as clearing the
					// stored progress. On another playlist, only the cache's stored progress for
					// that uri is cleared.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						resetProgress = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						resetProgress = true;
					}

					if (resetProgress)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_ITEM_ON_LONG_CLICK_GROUP_DELETE_FILE:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Deletes the cached file either directly or through a DELETE service
						// intent.
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every handled group reports true, even when its flag or a missing item stopped any
		// action.
		return true;
	}

    private void checkStoragePermissionThenSet(final int requestType, final int requestIndex)
    {
        // The pending pair is stored first, because the permission answer arrives later in
        // onRequestPermissionsResult, which only receives the request code.
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for an explanation, a confirm dialog comes first. OK then
            // requests the permission, and cancel or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio41035.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        }
        else
        {
            // Permission already granted: the sound is set at once and the pending pair cleared.
            switch (requestType)
            {
                case REQUEST_SET_RINGTONE:
                    setRingtoneOrSound(requestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtoneOrSound(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtoneOrSound(requestIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons. It tells them apart by the button id it receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code equals the request type, so it picks the sound type, and the index
        // comes from the stored pending value. For example, a ringtone on row 4 stores type 1 and
        // index 4, and a grant calls setRingtoneOrSound(4, TYPE_RINGTONE).
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whether granted or not, so a stale request cannot fire later.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    private void checkWriteSettingsThenSet(final int requestType, final int requestIndex)
    {
        pendingRequestType = requestType;
        pendingRequestIndex = requestIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this package. The
                                // return lands in onActivityResult with code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                startActivityForResult(intent, REQUEST_OPEN_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
            });
    }

	@TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        boolean result = true;

		// Before Marshmallow there is no runtime check for this, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
        }
        return result;
    }

	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
	{
		// The pending fields are cleared at once. The dialog work is posted to the handler so it
		// runs on that thread.
		pendingTrackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so a later showDialog(3)
					// builds a fresh one.
					removeDialog(3);
					// With real metadata, the title gets the stream's song title after a blank
					// line, and the stream lines list status, listeners, peak, maximum and
					// bitrate. A status other than 0 reads as online.
					if (metadata != null && metadata != ShoutcastInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, which hides their sections in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// Showing dialog 2 runs onPrepareDialog, which fills the view from the fields
					// just set.
					showDialog(2);

					if (isHtmlChanged(item.uri))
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

	private boolean isHtmlChanged(String url)
	{
		// A null url gives false. Any url that differs from lastHtml gives true; with lastHtml
		// null, any non-null url counts.
		return url != null && !url.equals(lastHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				// Managed dialogs are cached by id, so this view is inflated once and reused until
				// the dialog is removed.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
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
			case 3:
				// Cancelling the progress dialog cancels the running fetch and removes the dialog.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTrackInfoTask != null)
						{
							pendingTrackInfoTask.cancel(true);
							pendingTrackInfoTask = null;
							pendingItem = null;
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

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView textView;
		switch (id)
		{
			case 2:
				// Nothing is filled when the dialog is not meant to be showing or has no view.
				if (!showingTrackInfo || trackInfoView == null)
				{
					return;
				}
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or missing title shows a placeholder text instead of a blank line.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						textView.setText(trackInfoTitle);
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView detailTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, rule and text are hidden or shown together. The same
				// pattern repeats for album, year, stream info and description.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (detailTextView != null)
					{
						detailTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (detailTextView != null)
					{
						detailTextView.setText(trackInfoArtist);
						detailTextView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
                detailTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (detailTextView != null)
					{
						detailTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (detailTextView != null)
					{
						detailTextView.setText(trackInfoAlbum);
						detailTextView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				detailTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (detailTextView != null)
					{
						detailTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (detailTextView != null)
					{
						detailTextView.setText(trackInfoYear);
						detailTextView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
                detailTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (detailTextView != null)
					{
						detailTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (detailTextView != null)
					{
						detailTextView.setText(trackInfoShoutcast);
						detailTextView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
                detailTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (detailTextView != null)
					{
						detailTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (detailTextView != null)
					{
						detailTextView.setText(trackInfoDescription);
						detailTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The saved scroll offset is applied after layout by posting to the
							// scroll view. It only happens when a description is present.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			case 3:
				final AudioItem item = pendingItem;
				// With nothing pending, the progress dialog is dismissed on a later pass of the
				// main thread rather than during its own prepare, and a toast says the track info
				// could not be had.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Audio41035_TrackInfoToastRunnable(this));
					}
					Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
					break;
				}
				// For a live stream whose uri differs from lastHtml, metadata is fetched in the
				// background. Otherwise info is shown at once with empty metadata.
				if (item.type.isLiveStream())
				{
					if (isHtmlChanged(item.uri))
					{
						pendingItem = item;
						MetadataTask.LoadListener metadataListener = new Audio41035_TrackInfoLoadListener(this, item);

						MetadataTask mtTask = new MetadataTask(metadataListener);
						pendingTrackInfoTask = mtTask;
						mtTask.execute(item.uri);
						return;
					}

					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				// Other items are read by an asset task or a file loader. Both report to the same
				// listener, which later calls showTrackInfo.
				pendingItem = item;

				MetadataListener trackInfoListener = new Audio41035_TrackInfoMetadataListener(this, item);

				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
					pendingTrackInfoTask = assetTask;
					try
					{
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder is prefixed when set: folder "f" and uri "a.mp3"
						// give "f/a.mp3". A null or empty folder leaves the uri alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						// openFd fails for assets stored compressed. The catch below then
						// shows the track's own title and description instead.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTrackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio41035_TrackInfoErrorRunnable(this, item));
						}
						return;
					}
				}

				// Non-asset items have their info read from the uri by the file loader.
				FileInfoLoader streamTask = new FileInfoLoader(trackInfoListener);
				pendingTrackInfoTask = streamTask;
				streamTask.execute(item.uri);
				return;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the settings screen: the chain moves on to the storage step when access is now
        // granted and a request is still pending. Otherwise the request is dropped.
        if (requestCode == REQUEST_OPEN_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                {
                    checkStoragePermissionThenSet(pendingRequestType, pendingRequestIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	private boolean hasTelephony()
    {
       TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
       // A missing telephony manager counts as having telephony.
       return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	private void setRingtoneOrSound(int trackIndex, int type)
	{
		// Setting a sound needs mounted external storage, a valid item, a non-stream item and, for
		// ringtones, telephony. Each failure shows its own toast. The actual work is done by
		// SetRingtoneService.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
					i.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(i);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

    private String getRingtoneTypeName(int type)
    {
        String typeName = null;
        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private String getListeningToText(AudioItem audioItem)
    {
        // Builds "title (album, artist, year)" with only the parts present, then appends the uri
        // for remote items. For example, title "T", album "A" and year "Y" give "T (A, Y)".
        // Without a title, the uri alone is used, or an empty string.
        String result = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";
					if (hasAlbum)
					{
						title = title + album;
						if (hasArtist)
						{
							title = title + ", " + artist;
						}
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasArtist)
					{
						title = title + artist;
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}

	            // Title is non-empty on this branch, so a remote item always gets "title uri".
	            result = audioItem.isRemote() ? title.length() > 0 ? title + " " + audioItem.uri : audioItem.uri : title;
            }
			else
			{
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
				{
					result = audioItem.uri;
				}
			}
        }
        // Even the empty case is passed through the listening-to format string.
        result = getString(R.string.listening_to, result);
        return result;
    }

	private void startRefreshAnimation()
	{
        // Without a menu item yet, the request is remembered and carried out by
        // onCreateOptionsMenu.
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

	private void stopRefreshAnimation()
	{
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
	}

    @Override
    public void onClick(View v)
    {
		if (v != null)
		{
			if (v.getId() == R.id.play)
			{
				// Play hands this screen's playlist to the service and plays its selected index,
				// or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventPrefix();
					getString(R.string.Audio41035_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio41035");
				}
			}
			else if (v.getId() == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (v.getId() == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (v.getId() == R.id.prev)
			{
				// Previous and next go through the service only while it plays this playlist.
				// Otherwise they just move the screen playlist's selection and redraw the rows.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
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
			}
			else if (v.getId() == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
                    	playlist.next(Playlist.AdvanceReason.MANUAL);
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
			}
            else if (v.getId() == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (v.getId() == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK, to ALL_TRACKS, then back to OFF, announcing each
                // step.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
		}
    }

    private void refreshPlaybackState()
	{
        // The seek bar is looked up again on each call, since onStop may have dropped it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or another playlist playing, every control is reset to the idle
            // no-track state.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                boolean isValid = audioService.hasTrack();
                if (isValid)
                {
                    // The seek bar's maximum is the track duration, so positions map one-to-one
                    // onto progress.
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded from the service when the view is not cached, no text
                    // is stored, or only the no-track text shows.
                    boolean reloadStatusText = trackTitleView == null ||
	                        statusText == null ||
	                        statusText.equals(getString(R.string.no_track));
                    if (reloadStatusText)
                    {
						setTrackTitle(audioService.getNowPlayingText());
                	}

					int currentTrackTime = audioService.getPosition();
					// -1 from the service means the position is unknown, which shows as 0:00.
					if (currentTrackTime != -1)
                    {
                        seekBar.setProgress(currentTrackTime);
                        setCurrentTimeText(TimeFormat.format(currentTrackTime));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int currentTrackLength = audioService.getDuration();
                    if (currentTrackLength != -1)
                    {
                        setTotalTimeText(TimeFormat.format(currentTrackLength));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // While playing, the updater is posted for one second later and keeps
                        // reposting itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. It reacts only to user drags, and
                // seeks the player only when this playlist is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									 audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
		// expansion.
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.action.LOAD", null, this, Audio41035_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41035_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41035.PlaylistManager.action.SAVE", null, this, Audio41035_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41035_playlist.json");

		// The playlist is handed over through the manager's static setter before the SAVE intent
		// is sent.
		Audio41035_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of play and pause is visible. Pause shows only while playing and only for
		// this playlist.
		boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
			if (showPauseButton)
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
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself every 1000 ms while the service plays. It stops once playback stops
			// or onStop nulls the seek bar.
			if (audioService != null)
			{
				if (seekBar == null)
				{
					return;
				}
				int currentTrackTime = audioService.getPosition();
				if (currentTrackTime != -1)
				{
					seekBar.setProgress(currentTrackTime);
					setCurrentTimeText(TimeFormat.format(currentTrackTime));
				}
				else
				{
					// A -1 position is passed to the seek bar, which clamps progress to 0.
					seekBar.setProgress(currentTrackTime);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatControl = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatControl != null)
		{
			// OFF uses the plain icon in the secondary color. ONE_TRACK switches to the repeat-one
			// icon, and ALL_TRACKS keeps the plain icon; both use the primary color.
			switch (repeatMode)
			{
				case OFF:
					repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatControl.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton playlistControl = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (playlistControl != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					playlistControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					playlistControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
				// SHUFFLE keeps the current drawable and only changes its tint to the primary
				// color.
				case SHUFFLE:
                    playlistControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
                default:
					playlistControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					playlistControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text and reused for every message.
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

	private void setTotalTimeText(String message)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(message);
		}
	}

	private void setCurrentTimeText(String message)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(message);
		}
	}

	private void setTrackTitle(String message)
	{
	    // The text is stored even when the view is missing, so saved state and later checks still
	    // see it.
	    statusText = message;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(message);
		}
	}

	private void stopTimeBlink()
    {
        // The blink is stopped only once the current time view has been cached, and the time is
        // left visible.
        if (timeBlinker != null && currentTimeView != null)
        {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	// blinks the current time while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time between visible and invisible.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as an unknown row, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventPrefix();
		getString(R.string.Audio41035_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio41035");
	}

	private void playTrack(int trackIndex)
	{
		// The selection moves first, so a later save records the tapped index even without a
		// service.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
		// The item is taken through the adapter. Playback starts only when it exists and the
		// service is known; the service then gets this playlist with auto-play off and a PLAY
		// intent for the index.
		if (playItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);

			// The title view is dropped so the next title update looks it up afresh.
			trackTitleView = null;

			// bind with this intent so that its extras get processed immediately
			if (!serviceBound)
			{
				serviceBindRequested = true;
		        bindService(startIntent, serviceConnection, android.app.Service.BIND_AUTO_CREATE);
			}
			else
			{
				// Already bound: the controls are refreshed right away instead of waiting for a
				// connection callback.
				refreshPlaybackState();
			}
		}
	}
}
