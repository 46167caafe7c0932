/*
 * Shows a list of audio tracks with a control bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download state. onCreate builds
 * the playlist directly from array resources, or, when the playlist is expandable, asks
 * Audio41042_PlaylistManager for it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver handles before handing the playlist to the service through
 * adoptPlaylist. onStart binds both services and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters, so the two must stay paired. Playback changes arrive through
 * AudioServiceReceiver and a one-second progress poll, which update the seek bar, time labels,
 * title and buttons. Repeat and shuffle modes persist in SharedPreferences, and context menu
 * actions cover track info, sharing, cache control and, after permission steps, setting a track as
 * ringtone, notification or alarm sound.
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
 * Audio track list activity.
 */
public class Audio41042 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean enabled = true;

	/** ActivityHelper instance. */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * The color to use as the background color for the controls.
	 */
	private int controlsColor;

	/**
	 * This field stores whatever text is displayed in the title view
	 * so that if the activity is re-created due to a configuration change
	 * the title view can be re-set with the display text.
	 */
	private String statusText;
	
	/**
	 * AudioService instance.
	 */
	private AudioService audioService;
	
	/**
	 * Audio service receiver.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * AudioCacheService instance.
	 */
	private AudioCacheService cacheService;
	
	/**
	 * Is the audio cache service bound?
	 */
	private boolean cacheBound;
	
	/**
	 * SetRingtone receiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * PlaylistManager receiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Used to send and receive broadcast messages.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Task that refreshes the cache states of the playlist items.
	 */
	private PlaylistCacheTask cacheTask;
	
	/**
	 * If we are showing the audio details, then we need to save the information
	 * so we can display it again when the screen is rotated.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the track info dialog's scroll view. onSaveInstanceState reads it from
	 * the live dialog, onCreate restores it with a default of 0, showTrackInfo resets it to 0 for
	 * each new track, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill the rows of the track info dialog. showTrackInfo writes them, they go
	 * through the saved instance state under "TrackInfo..." keys, and onPrepareDialog hides any
	 * row whose value is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	/**
	 * If we are getting track details, then we need to save the information
	 * so we can restart the task when the screen is rotated.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * Cache the task in case we need to cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last stream whose 7.html page was bad.
	 */
	volatile String lastBadHtml;
	
	/**
	 * If true, then the playlist can be expanded and is loaded or refreshed by the playlist manager.
	 */
	private boolean playlistExpandable;
	
	/**
	 * If true, then play the first track when the service is bound or when the playlist is loaded.
	 */ 
	private boolean pendingAutoPlay;

	/**
	 * Set to true when the instance is retained for a configuration change.
	 */
	private boolean retainingInstance;
	
	/**
	 * Recycler view instance for the playlist contents.
	 */
	protected RecyclerView recyclerView;
	
	/**
	 * Layout manager for the list.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item.
	 */
	private MenuItem refreshItem;
	
	/**
	 * True if the refresh animation should start once the refresh action is available.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * True if the refresh action should be shown in the menu.
	 */
	private boolean needRefreshAction;

	/**
	 * If we are showing the audio details, then we need to save the information
	 * so we can display it again when the screen is rotated.
	 */
	boolean showingTrackInfo;

	/**
	 * Track index used for the share text when nothing else is available.
	 */
	int currentTrackIndex = -1;
	
	/**
	 * The currently active playlist.
	 */
	private Playlist currentPlaylist;
	
	/**
	 * Used to get the track info.
	 */
	private TrackInfoTask trackInfoLoader;
	
	/**
	 * Index of the track to be set. -1 if none.
	 */
	private int pendingTrack = -1;

	/**
	 * Pending permission request code. -1 if none.
	 */
	private int pendingRequestCode = -1;
	
	/**
	 * Seek bar for showing and controlling track progress.
	 */
	private SeekBar seekBar;
	
	/**
	 * TextView to display the current song time elapsed.
	 */
	private TextView currentTimeView;
	
	/**
	 * TextView to display the total song time.
	 */
	private TextView totalTimeView;
	
	/**
	 * TextView to display the song title.
	 */
	private TextView titleView;
	
	/**
	 * Play button. 
	 * May be null if the player does not have play/pause buttons.
	 */
	private ImageButton playButton;
	
	/**
	 * Pause button.
	 * May be null if the player does not have play/pause buttons.
	 */
	private ImageButton pauseButton;

	/**
	 * Starts as STREAM and is reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/** Toast object. */
	private Toast toast = null;
	
	/** Primary color for icons and text. */
	private int primaryColor = -536870913;
	
	/** Secondary color for icons and text. */
	private int secondaryColor = -536870913;

	/**
	 * serviceBound is set only once onServiceConnected runs, while bindingStarted is set as soon
	 * as bindService is called. onStart tests both so a connection that is still pending is not
	 * requested twice, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;

	/** Context menu options. */
	private boolean ringtoneEnabled = false;
	/**
	 * Each flag controls two things: whether onCreateItemContextMenu adds the matching menu entry,
	 * and whether onContextItemSelected acts on that group, so an action stays off even if its
	 * menu id arrives some other way.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/** Show the share item in the action bar. */
	private boolean shareInActionBar = true;

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Runs on connection. It stores the service, refreshes the controls, restarts the pause
		// blink, then reconciles playlists: an empty service gets this activity's playlist, and a
		// service already holding a playlist with the same id has that instance adopted here.
		// Last, it plays any pending autoplay track and repaints the indicators.
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
		    // This is called when the connection with the service has been
		    // established, giving us the service object we can use to
		    // interact with the service.  Because we have bound to a explicit
		    // service that we know is running in our own process, we can
		    // cast its IBinder to a concrete class and directly access it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// audioService is set just above, so updatePlayback can now show the service's
			// position, duration and title when it is playing this playlist.
			updatePlayback();
			if (audioService != null)
			{
				if (isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// Receivers are unregistered between onStop and onStart, so a Paused
						// broadcast sent in that time never arrived. Starting the blink here
						// restores the paused look after reconnecting.
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			
			if (currentPlaylist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Start position 0 and autoplay off hand over the track list without starting
					// playback.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// The service has no playlist, so give it this one.
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
					    // Taking over the service's own instance makes the list show the service's
					    // current index and state. The adapter is switched to that same object so
					    // its rows follow it.
					    if (currentPlaylist.isSamePlaylist(servicePlaylist))
						{
							// The service playlist has the same id, so use it.
							currentPlaylist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(servicePlaylist);
						}
					}
					
					// Now play the track
					if (autoPlayTrack >= 0)
					{
						// An explicit AutoPlayTrack from the launching intent wins over
						// pendingAutoPlay. Both are cleared so a later reconnect does not start
						// the track again. For example, extra 3 calls playTrack(3) and leaves
						// autoPlayTrack at -1.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay)
					{
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}

			// The indicators are drawn from the stored preferences. These are read only after
			// audioService is set, because getShuffleMode and getRepeatMode fall back to the
			// service when no preference file is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
		    // This is called when the connection with the service has been
		    // unexpectedly disconnected -- that is, its process crashed.
			serviceBound = false;
		}
	};
	
	/**
	 * Binds the cache service. On connection it selects "audio_cache.dat" and then merges in
	 * "Audio41042_cache.dat", in that order. A disconnect clears cacheBound, and the context menu
	 * handlers fall back to sending intents when cacheService is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
		    // This is called when the connection with the service has been
		    // established, giving us the service object we can use to
		    // interact with the service.  Because we have bound to a explicit
		    // service that we know is running in our own process, we can
		    // cast its IBinder to a concrete class and directly access it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (cacheService != null)
			{
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio41042_cache.dat");
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
		    // This is called when the connection with the service has been
		    // unexpectedly disconnected -- that is, its process crashed.
			cacheBound = false;
			// trackInfoLoader is dropped together with the cache connection.
			trackInfoLoader = null;
		}
	};
	
	/**
	 * BlinkTimer object used blink the time labels.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override
			public final void run()
			{
				// currentTimeView stays null until setCurrentTime first looks it up, so early
				// ticks do nothing. Each tick flips blinkOn, which makes the label alternate
				// between visible and invisible. resetBlink stops the timer and forces the label
				// visible again.
				if (Audio41042.this.currentTimeView != null)
				{
					if (Audio41042.this.blinkOn) Audio41042.this.currentTimeView.setVisibility(View.VISIBLE);
					else Audio41042.this.currentTimeView.setVisibility(View.INVISIBLE);
					Audio41042.this.blinkOn = !Audio41042.this.blinkOn;
				}
			}
		}
	);

	/**
	 * Flag used to alternate between hiding text and showing text.
	 */
	private boolean blinkOn = false;

	/** Main thread message handler. */
	private final Handler handler = new Handler();

	/**
	 * Holds the default display's rotation as read in onCreate, or -1 before that.
	 */
	private int displayRotation = -1;
	
	/**
	 * Track index from the "AutoPlayTrack" intent extra, read only on a fresh start. -1 means
	 * none. Whichever comes first with both a service and a playlist consumes it:
	 * onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	
	@Override
	protected final boolean isActivityEnabled()
	{
		// The shared static helper decides whether this activity is enabled, queried with the key
		// "none".
		return activityHelper.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio41042_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Inflates the controls and list, restores saved fields, then chooses where the playlist comes
	 * from. If the manager is already loading or expanding, it waits for that broadcast. Otherwise
	 * an expandable playlist is requested from the manager, and a fixed one is built at once from
	 * the track arrays. It finishes with the volume stream, ad, rotation and colours.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio41042_activity_title);

		// Replaces the stub with the music_controls layout. If inflation yields nothing, the stub
		// is hidden instead.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout file instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Every control may be absent from the layout, so each lookup is null-checked. All of them
		// share onClick as their listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		
		// recyclerView is not null-checked here, and playTrack, updatePlayback and the receivers
		// call getAdapter on it directly, so the layout has to contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		boolean restoreTrackInfo;
		// restoreTrackInfo becomes true if the info dialog was showing or a lookup was in progress
		// (a "GettingTrackInfo" parcel exists). In that case the playlist load below asks for a
		// maximum age of 0 instead of 24 hours.
		if (savedInstanceState != null)
		{
			// Restore value of members from saved state
			restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				// Track info was being loaded when the activity was destroyed
				restoreTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// statusText is re-applied through setTrackTitle so the title survives rotation before
			// the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoreTrackInfo = false;
		}

		Intent data = getIntent();
		// Extras are read only when there is no saved state, so recreating the activity after
		// rotation does not autoplay the track again.
		if (data != null && savedInstanceState == null)
		{
			// Check if we have an extra specifying a particular track to play
			autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);

			// Check if this started from a notification
			data.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		
		// The manager is already busy, so no second request is sent. On a fresh start the
		// expandable flag is computed here, and after a restore the saved flag is kept. An
		// expansion in progress shows the refresh animation; if the menu does not exist yet, this
		// is deferred through startProgressWhenReady.
		if (Audio41042_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio41042_track_types,
					R.array.Audio41042_track_files
				);
				needRefreshAction = playlistExpandable;
			}

			// Check if the playlist is already being expanded
			if (Audio41042_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio41042_track_types,
				R.array.Audio41042_track_files
			);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours. That age is used normally, while 0 is passed when
				// track info is being restored.
				requestPlaylistLoad((!showingTrackInfo && !restoreTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// Playlist cannot be expanded, so build it from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The id is the class name, the same id startPlaylistExpansion uses, so a playlist
				// built from resources and one built by the manager carry the same id.
				builder.path = "Audio41042/playlist_351623_214224_41042";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
					this,
					R.array.Audio41042_track_files,
					R.array.Audio41042_track_titles,
					R.array.Audio41042_track_descriptions,
					R.array.Audio41042_track_types
				);
				// The modes come from preferences so the new playlist matches the indicators drawn
				// in onServiceConnected.
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				currentPlaylist = resourceBuilder.build();
	    		refreshPlaylistView();
			}
		}

		// This tells the Android system to send ALL volume changes
		// to the music stream instead of just the phone ring volume when
		// our app is top-most.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ad layout
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Initialize rotation since there is no callback when the activity is first created
		WindowManager wman = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// No rotation callback fires on first creation, so the current rotation is read once here.
		Display display = wman.getDefaultDisplay();
		if (display != null)
		{
			int rotation = display.getRotation();
			displayRotation = rotation;
		}
		
		// -1 tells applyTheme to take the text colour from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Apply the primary and secondary colors to the controls.
	 * A color of -1 uses the toolbar theme's text color.
	 */
	private void applyTheme(int toolbarColor)
	{
		// With -1, primaryColor takes the toolbar theme's text colour when the theme attribute
		// resolves; otherwise it keeps its earlier value. Any other value is used as given.
		// secondaryColor is derived from the theme relative to primaryColor, or equals it when
		// there is no theme. Play, pause, skip buttons and labels use primary; shuffle and repeat
		// start in secondary until the indicator methods colour an active mode.
		if (toolbarColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = toolbarColor;
		}

		// secondaryColor defaults to primaryColor so both indicators still get a colour when no
		// toolbar theme resolves.
		secondaryColor = primaryColor;
		int toolbarViewColor = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarViewColor != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarViewColor), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackLabel = (TextView) findViewById(R.id.track_title);
		if (trackLabel != null) trackLabel.setTextColor(primaryColor);
		TextView timeLabel = (TextView) findViewById(R.id.time_current);
		if (timeLabel != null) timeLabel.setTextColor(primaryColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(primaryColor);
	}

	/**
	 * Apply the given toolbar and controlbar colors.
	 */
	@Override
	protected final void applyColors(int oldToolbarColor, int oldControlBarColor)
	{
		// The first argument is used as the control bar background only when it is not -1. The
		// second goes to applyTheme, where -1 again means the theme's text colour.
		if (oldToolbarColor != -1)
		{
			controlsColor = oldToolbarColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(controlsColor);
			}
		}

		applyTheme(oldControlBarColor);
	}

	/**
	 * Get the name suitable for analytics tracking without spaces.
	 */
	private static String getEventName()
	{
		// "Audio".toLowerCase() gives "audio", so this returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start, so a change made on another screen takes effect when the user
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to Local Service
		if (!serviceBound && !bindingStarted)
		{
			// Both services are bound under one pair of flags. BIND_AUTO_CREATE creates a service
			// if it is not running, and the audio service gets the START action with player type
			// 0.
			bindingStarted = true;
			Intent audioIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when null. onStop unregisters and nulls it,
		// so every onStart/onStop cycle registers exactly once.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Display any stream info
		updatePlayback();
	}

	/**
	 * Runs only for expandable playlists when the activity comes back from stopped. EXPANDED
	 * status starts a new expansion at once. SAVED status requests a load with a maximum age of
	 * 86,400,000 ms (24 hours). Any other status does nothing here.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio41042_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Refresh immediately
				startPlaylistExpansion();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Refresh if needed
				requestPlaylistLoad(86400000L);
			}
		}
	}
		
	@Override
	protected void onResume()
	{
	    super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	}

	/**
	 * Saves the list position and current track on every pause so the next refreshPlaylistView can
	 * scroll back. It also clears retainingInstance, which onRetainCustomNonConfigurationInstance
	 * sets.
	 */
	@Override
	protected void onPause()
	{
	    super.onPause();
		
		savePositionState();
	    
	    retainingInstance = false;
	}

	@Override
	public final void refreshAds()
	{
	    super.refreshAds();

		// Re-load ad
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
	    super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio41042_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The cache task is cancelled because its doInBackground reads the service references that
		// are released just below.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from the service, also while the bind is still pending
		if (serviceBound || bindingStarted)
		{
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		
		// Each receiver is unregistered and set to null so the next onStart registers it again.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached title and seek bar views are dropped so the next update looks them up again.
		// The refresh animation stops and its deferred start is cancelled.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running track info lookup and stops the blink timer before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		resetBlink();
		
		super.onDestroy();
	}

	/**
	 * Set when the framework asks for a retained instance during a configuration change. onPause
	 * clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves everything onCreate reads back under the same keys. The "GettingTrackInfo" parcel is
	 * written only while a lookup is running, and its presence makes onCreate restore the info
	 * view.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(outState);
	    if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
	    outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is not written and onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Restore the UI.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Start the playlist expansion asynchronously.
	 */
	private void startPlaylistExpansion()
	{
		// Sends the EXPAND action to the playlist manager. The result arrives as a
		// PLAYLIST_EXPANDED or ERROR broadcast, which PlaylistManagerReceiver handles by adopting
		// the playlist or stopping the animation.
		Intent intent = new Intent(
			"com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio41042_PlaylistManager.class
		);

		// Hand the playlist format to the playlist manager before starting it
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio41042/playlist_351623_214224_41042";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio41042_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager receives the array resource ids, not their contents, so it reads the track
		// files, titles, descriptions and types itself.
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41042_track_files);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41042_track_titles);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41042_track_descriptions);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41042_track_types);
		
		// This is the same file name that requestPlaylistLoad and savePlaylist use.
		// SAVE_AFTER_EXPANDING asks the manager to write the result, which is why the EXPANDED
		// handler does not call savePlaylist.
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41042_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
	 * "listIndex" saved by savePositionState and, if both a playlist and the service are present,
	 * handles autoplay. Without them the autoplay fields are kept for onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;
		
		// The adapter gets this activity three times, as context, context menu listener and item
		// click listener, matching the interfaces the class implements.
		if (recyclerView.getAdapter() == null)
		{
			// Create and set the list adapter
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				currentPlaylist,
				R.layout.audio_list_row_audio41042
			));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(currentPlaylist);
		}

		// getPreferences(0) is this activity's private file, which is separate from getPrefs(),
		// where the repeat and shuffle modes live.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int firstVisiblePosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null) layoutManager.scrollToPosition(firstVisiblePosition);
		}
		
		// A track is played only when the service is stopped, or paused on a different playlist,
		// so a paused track of this same playlist is not restarted. For example, autoPlayTrack 2
		// with the service paused on this playlist plays nothing but still resets autoPlayTrack to
		// -1.
		if (currentPlaylist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistLoaded = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without an explicit track and without pendingAutoPlay there is nothing to start,
				// and the early return leaves the flags as they are.
				if (!pendingAutoPlay) return;

				boolean playlistLoaded = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded))
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Tapping a row plays that track and logs a "Play" analytics event.
	 */
	@Override
	public final void onItemClick(final int trackIndex)
	{
		// Negative indexes are ignored before anything is sent to the service.
		if (trackIndex < 0) return;
		
		playTrack(trackIndex);
		
		getEventName();
		getString(R.string.Audio41042_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio41042");
	}

	/**
	 * Play the given track, which is the 0-based index into the values array.
	 */
	private void playTrack(int trackIndex)
	{
		// The playlist index is set first, so the list shows the selection even when no item or
		// service is available to play it.
		if (currentPlaylist != null) currentPlaylist.setCurrentIndex(trackIndex);

		// Play the track
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = adapter.getItem(trackIndex);
		// The service's playlist is replaced on every play, because the list may have been
		// reloaded or expanded since it was last handed over. TRACK_INDEX then tells the service
		// which track to start.
		if (item != null && audioService != null)
		{
			// Set the new playlist since it could be a new set of tracks.
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Look up the title view again on the next update
			titleView = null;

			// This runs with audioService still set but serviceBound false, which happens after
			// onServiceDisconnected; binding with the play intent reconnects. When bound,
			// updatePlayback refreshes at once, and the cleared titleView makes it take the title
			// from the service again.
			if (!serviceBound)
			{
				bindingStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else updatePlayback();
		}
	}

	/**
	 * The file holds REPEAT_MODE and PLAYLIST_MODE so the modes persist across app sessions.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences preferences
			= getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}
	
	/**
	 * Pushes the mode to the service, the current playlist, the indicator and preferences, in that
	 * order. commit writes synchronously, so getRepeatMode sees the new value right away. Menu
	 * callers pass null, and a null message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		// Save in the preferences so it is restored across app sessions
		SharedPreferences prefs = getPrefs();
		// The enum's name() is stored, which getRepeatMode turns back into a constant with
		// valueOf.
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}
	
	/**
	 * Switching to SHUFFLE reshuffles the current playlist, and switching to SEQUENTIAL only
	 * changes its mode. The service's playlist gets the same mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled only when there is no current playlist, or when
				// hasSameOrder reports that its order differs from the current one. When both
				// already share the order produced just above, it is not shuffled a second time.
				if ((currentPlaylist != null)
					? !servicePlaylist.hasSameOrder(currentPlaylist)
					: true
					)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// Save in the preferences so it is restored across app sessions
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Get the current repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored name is parsed with valueOf, with a default of OFF. A name that is not a
		// RepeatMode constant makes valueOf throw. The null fallbacks below, to the playlist's
		// mode, then the service's mode, then OFF, apply only when no preference file is returned.
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
			{
				repeatMode = currentPlaylist.repeatMode;
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Get the current shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup as getRepeatMode with SEQUENTIAL as the default: preferences first, then the
		// current playlist, then the service.
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
			{
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Save the current list position and playlist state to the preferences.
	 */
	private void savePositionState()
	{
		// The position is taken from the first completely visible row. Besides listIndex, it
		// stores the playlist's playback state name and current index under "playerState" and
		// "currentTrack".
		if (layoutManager != null)
		{
			// Save the first visible item in the list so it can be restored
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
			// for example with an empty list, and that is stored as 0.
			if (firstVisiblePosition == -1) firstVisiblePosition = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * Inflates the menu, puts share in the action bar, and keeps the refresh item only when
	 * needRefreshAction is set. refreshItem is stored so the refresh animation methods can expand
	 * or collapse its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareInActionBar)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// If a refresh animation was requested before the menu existed, startProgressWhenReady is
		// still true and the animation starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Ends by calling the base class's createOptionsMenu with the same inflater and menu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs each time the menu opens, so the check marks follow the stored modes. Shuffle maps
	 * SEQUENTIAL to "off" and any other mode to "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeItem = shuffleMenu.findItem(
					(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on
					);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts from "off", so any repeat mode other than ONE_TRACK or ALL_TRACKS checks
				// the off item.
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(repeatId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Repeat items count as handled only when a playlist exists; otherwise they go to the base
	 * class. Any id not listed here also falls through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.share:
				// The share text is chosen in order. First, the service's now-playing text, unless
				// it is the no_track placeholder, plus the URI of a remote current item. Next, the
				// current playlist item formatted by buildShareText. Last, the name TrackNames
				// gives for currentTrackIndex, which defaults to -1.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackName);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote())
					{
						if (shareText.length() > 0) shareText += " ";
						shareText += trackItem.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					shareText = buildShareText(currentPlaylist.getCurrentItem());
				}
				// This last fallback runs whenever both earlier sources produced an empty string.
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// The list position is saved before the expansion replaces the playlist, so
			// refreshPlaylistView can scroll back to it afterwards.
			case R.id.refresh:
				savePositionState();

				startPlaylistExpansion();
				
				getEventName();
				getString(R.string.Audio41042_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio41042");
				Analytics.logAction("Audio", "Refresh", null);

				handled = true;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service and a current playlist both exist and isSamePlaylist matches
	 * them. Receivers, control buttons and the seek bar all use this to ignore a service that is
	 * playing some other playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the track position. onContextItemSelected reads both back.
	 * Invalid positions add nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		if (currentPlaylist == null) return;
		
		if (!currentPlaylist.isValidIndex(pos)) return;
		
		AudioItem item = currentPlaylist.getItem(pos);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, as checked by hasPhoneService.
		if (ringtoneEnabled && hasPhoneService())
		{
			menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Dispatches on the group id, using the item id as the track index. An item id of -1 and
	 * unknown groups go to the base class. Every known group returns true, even when a null check
	 * skipped its action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 6: // Track info
				{
					if (currentPlaylist != null)
					{
						AudioItem toneItem = currentPlaylist.getItem(itemId);
						if (toneItem != null)
						{
							toneItem.type.isLiveStream();
							trackInfoItem = toneItem;
							// trackInfoItem must be set before showDialog(3), because
							// onPrepareDialog for that id reads it to choose and start the loader.
							showDialog(3);
						}
					}
					break;
				}
				case 1:
				case 2:
				case 3:
					// Each group re-checks its own enable flag before doing anything.
					if (groupId == 1)
					{
						if (!ringtoneEnabled) break;
					}
					else if (groupId == 2)
					{
						if (!notificationEnabled) break;
					}
					else
					{
						if (!alarmEnabled) break;
					}
					
					// Two steps happen in order: the write-settings right first, then storage
					// permission. Below Android M canWriteSettings is always true, so only storage
					// is requested. Otherwise the settings screen returns through onActivityResult
					// with code 50, which resumes with requestStoragePermission.
					if (canWriteSettings())
					{
						requestStoragePermission(groupId, itemId);
					}
					else
					{
						requestWriteSettingsPermission(groupId, itemId);
					}
					break;
				case 4:
				{
					// Share
					if (!shareEnabled) break;
					
					Intent shareIntent = null;

					if (currentPlaylist != null)
					{
						AudioItem audioItem = currentPlaylist.getItem(itemId);
						if (audioItem != null)
						{
							String shareText = buildShareText(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
							}
						
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
						}
					}
					else
					{
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
					break;
				}
				// For a remote track that is not a live stream, builds a PendingIntent that will
				// later start AudioService playing this track, carrying the playlist id, manager
				// prefix, title and a nested pending load intent. The cache service gets it
				// through startDownload, or through a DOWNLOAD intent when it is not bound.
				case 11: // Cache and play
				{
					if (currentPlaylist != null)
					{
						AudioItem toneItem = currentPlaylist.getItem(itemId);
						if (toneItem != null && toneItem.isRemote() && !toneItem.type.isLiveStream())
						{
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// intents built for different tracks stay distinct instead of
							// replacing one another.
							int intentCode = IdGenerator.next();

							Playlist thisPlaylist = currentPlaylist;

							String toneTitle = toneItem.title;
							
							Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
							if (thisPlaylist != null)
							{
								playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", thisPlaylist.id);
							}
							playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41042_PlaylistManager.getActionPrefix());
							if (toneTitle != null && !toneTitle.isEmpty()) playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", toneTitle);
							Intent loadIntent = Audio41042_PlaylistManager.createLoadIntent(this, "Audio41042_playlist.json");
							// The nested intent lets the later play request reload
							// "Audio41042_playlist.json" through the playlist manager.
							playIntent.putExtra(
								"com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
							);
							PendingIntent pendingIntent = PendingIntent.getService(this, intentCode, playIntent, 0);
							if (pendingIntent != null)
							{
								// When bound, the call goes straight to the service; otherwise the
								// same request travels as extras, with AUTOPLAY set to true.
								if (cacheService != null)
								{
									cacheService.startDownload(toneItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", toneItem.uri);
									intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
									intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getString(R.string.Audio41042_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio41042");
							}
							else
							{
								Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
								).show();
							}
						}
					}
					break;
				}
				// Queues a download without playing. Remote, non-live items only, either by a
				// direct call or by a DOWNLOAD intent with AUTOPLAY false.
				case 12:	// Cache without playing
				{
					if (currentPlaylist != null)
					{
						AudioItem toneItem = currentPlaylist.getItem(itemId);
						if (toneItem != null && toneItem.isRemote() && !toneItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.requestDownload(toneItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", toneItem.uri);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; with no connection, the action does
				// nothing.
				case 13:	// Pause caching
				{
					if (currentPlaylist != null && cacheService != null)
					{
						AudioItem toneItem = currentPlaylist.getItem(itemId);
						if (toneItem != null)
						{
							cacheService.cancelDownload(toneItem.uri);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the chosen track and log a "Play" event.
				case 14: // Play
				case 15:
				{
					playTrack(itemId);

					getEventName();
					getString(R.string.Audio41042_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio41042");
					break;
				}
				// Pauses only when this track is the service's current track in this playlist, so
				// pausing a row cannot stop a different track.
				case 16: // Pause
				{
					if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 17: // Stop
				{
					if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				// For the track the service is on, seeks to 0 and zeroes its cache progress. For
				// any other track only the cached progress is zeroed, which needs the cache
				// service. The list is redrawn only when something was reset.
				case 18: // Reset the track position
				{
					boolean stopped = false;
					if (audioService != null && currentPlaylist != null)
					{
						if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
							}
							stopped = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
							stopped = true;
						}
					
						if (stopped)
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
				// Deletes the cached file, by a direct call or by a DELETE intent when the cache
				// service is not bound.
				case 19: // Delete from Cache
				{
					if (currentPlaylist != null)
					{
						AudioItem toneItem = currentPlaylist.getItem(itemId);
						if (toneItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFile(toneItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", toneItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
				
			// Every group handled above counts as consumed.
			return true;
		}
		// An item id of -1 means no track position, so the base class handles it.
		return super.onContextItemSelected(item);
	}

	/**
	 * Request permission to store a file.
	 * If permission is already granted, the track is set right away.
	 */
	private void requestStoragePermission(int setType, int trackIndex)
	{
		// The pending fields remember the set type (1 ringtone, 2 notification, 3 alarm) and the
		// track for the asynchronous callbacks. The set type also serves as the permission request
		// code, matching the cases in onRequestPermissionsResult. A negative answer or cancelling
		// the rationale dialog clears both fields.
		pendingRequestCode = setType;
		pendingTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio41042.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
									);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrack = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(
					Audio41042.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					setType
				);
			}
		}
		else
		{
			// Permission is already granted, so the track is set now. For example, set type 2 with
			// track 5 calls setTrackAs(5, TYPE_NOTIFICATION), and the pending fields are cleared.
			switch (setType)
			{
				case 1:
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Shows an OK/Cancel dialog whose two buttons share one listener, which tells them apart by
	 * the which argument. A separate listener handles dismissal by back or an outside touch.
	 */
	private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
	    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	    // The dialog is created and shown at once and is not kept, so it is not restored after
	    // rotation.
	    dialogBuilder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
	    	.setNegativeButton(android.R.string.cancel, listener)
	    	.setOnCancelListener(cancelListener)
	    	.create()
	    	.show()
	    	;
	}

	/**
	 * An empty grantResults array means the request was cancelled, and nothing is set. The case
	 * number picks the ringtone type and pendingTrack supplies the track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
				)
				{
					setTrackAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
				)
				{
					setTrackAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
				)
				{
					setTrackAs(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending fields are cleared after every result, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrack = -1;
	}
	
	/**
	 * Stores the pending request, then offers the system "modify system settings" screen for this
	 * package, started with request code 50. onActivityResult picks up from there, and declining
	 * clears the pending fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrack = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// The action string is the value of
							// Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package: URI opens
							// the entry for this app.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrack = -1;
				}
			}
		);
	}
	
	/**
	 * Android M (API 23) introduced the runtime check Settings.System.canWrite. Earlier versions
	 * have no such check, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else return true;
	}

	/**
	 * Receives a finished lookup. It clears the task references, then posts the UI work to the
	 * main-thread handler, where it removes the progress dialog, fills the dialog fields and shows
	 * dialog 2.
	 */
	void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			// The fields and showDialog are changed inside the posted Runnable, so they are
			// touched only on the handler's thread, the one that created the activity.
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Get rid of any active progress dialog
						removeDialog(3);
						
						// The check against ShoutcastInfo.empty() compares references, so only
						// that exact object counts as no metadata. With metadata, a title "Track
						// A" and song title "Song B" give "Track A", a blank line, then "Song B".
						if (metadata != null && metadata != ShoutcastInfo.empty())
						{
							String nl = System.getProperty("line.separator");
							if (metadata.getSongTitle().length() > 0)
							{
								trackTitle = trackItem.title + nl + nl + metadata.getSongTitle();
							}
							else
							{
								trackTitle = trackItem.title;
							}
							// Builds one text block of online or offline status (status not 0
							// means online), current and unique listeners, peak, maximum and
							// bitrate, one per line.
							trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ nl
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ nl
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ nl
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ nl
								+ getString(R.string.metadata_bitrate, metadata.bitrate)
								;
						}
						else
						{
							trackTitle = trackItem.title;
							trackShoutcast = "";
						}

						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = trackItem.description;
						
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						// showDialog(2) calls onPrepareDialog, which copies these fields into the
						// view, so they have to be set first.
						showDialog(2);

						if (isNewBadHtml(trackItem.uri))
						{
							Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
						}
						else
						{
							Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
						}
					}
				}
			);
		}
	}

	/**
	 * True when the URI is not null and differs from lastBadHtml. A null URI gives false.
	 * lastBadHtml survives recreation through the saved instance state.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}
	
	/**
	 * Builds the managed dialogs. Id 2 is the track info dialog, and its inflated view stays in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is the progress dialog shown
	 * during a lookup. Managed dialogs are recreated and re-prepared after rotation, which is how
	 * a lookup restarts.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				// Create your custom Layout
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Closing with OK or by cancelling clears showingTrackInfo, so the dialog is not
				// restored after the next rotation.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
				);
				dialog = alertDialogBuilder.create();
			}
				break;
			// Cancelling the progress dialog stops the lookup task and forgets its item.
			case 3:	// Getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// The listener acts only if a task exists, so a cancel with no lookup running
				// leaves the dialog cached.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								// removeDialog discards the cached instance, so the next
								// showDialog(3) goes through onCreateDialog again.
								removeDialog(3);
							}
						}
					}
				);
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For id 2 it copies the saved fields into the view.
	 * For id 3 it starts the lookup that fits the track type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// The view is filled only while showingTrackInfo is set and the view exists.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or null title shows the track_has_no_title text instead.
						if (trackTitle != null && trackTitle.length() > 0)
						{
							titleText.setText(trackTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional row (artist, album, year, stream info, description) is shown
					// with its heading and divider line only when its text is non-empty, and
					// hidden completely otherwise.
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionScrollView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionScrollView != null)
						{
							descriptionScrollView.setText(trackDescription);
							descriptionScrollView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout, when the scroll
								// range is known; an earlier scrollTo could be clamped to 0.
								scrollView.post(
									new Runnable()
									{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
									}
									);
							}
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionScrollView != null) descriptionScrollView.setVisibility(View.GONE);
					}
				}
			}
				break;
			case 3:
			{
				// Live streams fetch metadata with MetadataTask, but only when the URI differs
				// from lastBadHtml; otherwise the dialog is shown at once with empty metadata.
				// Other tracks use AssetInfoTask for assets and FileInfoLoader for everything
				// else, and report through the metadata listener.
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// isNewBadHtml works as the gate, so a stream whose URI equals lastBadHtml
						// skips the network lookup.
						if (isNewBadHtml(item.uri))
						{
							trackInfoItem = item;
							MetadataTask.LoadListener callback = new Audio41042_DownloadTrackInfoListener(this, item);
							MetadataTask task = new MetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else // not a live stream
					{
						trackInfoItem = item;
						MetadataListener callback = new Audio41042_MetadataTrackInfoListener(this, item);
						
						// AssetInfoTask receives an opened AssetFileDescriptor rather than a name.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try
							{
								String assetName = item.uri;
								String folderName = (currentPlaylist != null) ? currentPlaylist.folder : null;
								// The playlist folder is put in front of the asset name. For
								// example, folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
								// null or empty folder leaves the name unchanged.
								if (folderName != null && !"".equals(folderName))
								{
									assetName = folderName + "/" + assetName;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
							}
							catch (IOException e)
							{
								// openFd throws when the asset cannot be opened, for example when
								// it is missing or stored compressed. The task references are
								// cleared and an error runnable is posted.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Audio41042_TrackInfoErrorRunnable(this, item));
								}
							}
						}
						else
						{
							// FileInfoLoader is given the item's URI directly.
							FileInfoLoader task = new FileInfoLoader(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no item to look up, an error runnable is posted and the failure is
					// logged.
					if (handler != null)
					{
						handler.post(new Audio41042_UnableToGetInfoRunnable(this));
					}
					Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
				}
			}
			break;
		}
	}
	
	/**
	 * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. If
	 * settings are now writable and a request is pending, it moves on to the storage permission
	 * step. Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrack != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingTrack);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Reports whether the device has a phone radio, which decides whether the ringtone option is
	 * offered.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
		// false.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Set the given track as a ringtone, notification sound or alarm sound.
	 */
	private void setTrackAs(int itemId, int type)
	{
		// Checks in order that external storage is mounted, a playlist exists, the index names an
		// item, and the item is not a live stream. Each failure shows a toast and returns. The
		// work itself goes to SetRingtoneService, whose result broadcasts reach
		// SetRingtoneReceiver.
		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Get the selected item from the playlist
		AudioItem audioItem = null;
		if (currentPlaylist == null)
		{
			Toast.makeText(
				this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG
			).show();
			return;
		}
		// getItem is called only for a valid index, so any out-of-range position leaves audioItem
		// null and shows the error toast.
		if (currentPlaylist.isValidIndex(itemId))
		{
			audioItem = currentPlaylist.getItem(itemId);
		}
		
		if (audioItem == null)
		{
			Toast.makeText(
				this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG
			).show();
			return;
		}
		
		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Only ringtones need a phone radio. For example, TYPE_NOTIFICATION on a device without
		// one still proceeds, while TYPE_RINGTONE shows the "unable to set on wifi" toast.
		if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))
		{
			Intent startIntent = new Intent(this, SetRingtoneService.class);
			startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
			startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
			startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
			startService(startIntent);
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws for any other value. The
	 * callers in this class pass only those three constants.
	 */
	private String getTypeLabel(int type)
	{
		switch (type)
		{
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
	 * Get a share string from an AudioItem.
	 * If the item has artist, album, or year, they are added after the title.
	 * If the item's URI can be shared, it is appended.
	 */
	private String buildShareText(AudioItem item)
	{
		// Builds "title (details)" and appends the URI of remote items, then formats the result
		// with listening_to.
		String shareText = "";
		if (item != null)
		{
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// Details are joined with ", " in the order artist, album, year, skipping empty
				// ones. For example, title "Song", artist "Band" and year "1999" with no album
				// give "Song (Band, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					trackName += " (";
					if (hasArtist)
					{
						trackName += artist;
						if (hasAlbum)
						{
							trackName += ", " + album;
						}
						if (hasYear)
						{
							trackName += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackName += album;
						if (hasYear)
						{
							trackName += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackName += year;
					}
					trackName += ")";
				}
				shareText = trackName;
				// Only remote items get their URI appended, after a single space.
				if (item.isRemote())
				{
					if (shareText.length() > 0) shareText += " ";
					shareText += item.uri;
				}
			}
			else
			{
				String enclosureName = item.uri;
				if (enclosureName != null && enclosureName.length() > 0)
				{
					shareText = item.uri;
				}
			}
		}
		// Formatting happens even when no title or URI was found, so a null item still passes an
		// empty string to listening_to.
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * Handles every control bar button. Play and pause send intents to the service. Previous and
	 * next go to the service only when it is playing this playlist; otherwise they just move the
	 * playlist cursor and redraw the list without playing. Shuffle toggles, and repeat cycles
	 * through its modes with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
				    audioService.setPlaylist(currentPlaylist);

					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play sends the playlist's current index, or 0 when there is no playlist,
					// along with player type 0.
					int currentTrackPosition = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
					playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", currentTrackPosition);
					playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getString(R.string.Audio41042_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio41042");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service is playing another playlist, or none, only the list's own
				// current track moves.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (currentPlaylist != null)
					{
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and a
				// toast confirms the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
					);
				}
				else
				{
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
					);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap,
				// with a toast each time.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
						);
						break;
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
						);
						break;
					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
						);
						break;
				}
			}
		}
	}
	
	/**
	 * If the refresh menu item exists, its action view is expanded now. If not, the request is
	 * deferred through startProgressWhenReady, which onCreateOptionsMenu checks and which is saved
	 * across rotation.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Set it up so it will be started whenever the action is ready
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even when there is no menu item, so a later onCreateOptionsMenu
	 * does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Set it up so it will not be started whenever the action is ready
		startProgressWhenReady = false;
	}
	
	/**
	 * Update the UI based on the playback state.
	 */
	private void updatePlayback()
	{
		// The seek bar is looked up on every call, since onStop clears it. Nothing changes when
		// the layout has no seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// If the service is playing or stopped from playing the current
			// playlist, then display the position as appropriate
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the view has not been looked
					// up yet, no title is set, or the no_track placeholder is showing, so a title
					// set by the receivers stays in place.
					if (titleView == null
					|| statusText == null
					|| statusText.equals(getString(R.string.no_track))
					)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 is shown as "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1)
					{
						setTotalTime(TimeFormat.format(dur));
					}
					else
					{
						setTotalTime("0:00");
					}
					// The one-second poll is started only while playing. progressRunnable keeps
					// rescheduling itself for as long as the service plays.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// The listener is replaced on every call and always reads the current audioService
				// field.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						//Updates the position text to the new progress position
						@Override
		                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		                {
							// fromUser skips the setProgress calls made by the poll and the
							// broadcasts, so only the user's drags reach the service. The service
							// is asked to seek only when it plays this playlist, while the time
							// label updates whenever a service exists.
							if (fromUser)
							{
								if (audioService != null)
								{
									// Only update the service if it is playing this playlist
									if (isPlayingThisPlaylist())
									{
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormat.format(progress));
								}
							}
						}

						//Called when touch for updating progress position is started
						@Override
						public void onStartTrackingTouch(SeekBar seekBar){}

						//Called when touch for updating progress position is stopped
						@Override
						public void onStopTrackingTouch(SeekBar seekBar){}
					}
				);
				// Reached only when isPlayingThisPlaylist is true, so audioService is not null
				// here.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Nothing is playing from this playlist, so show the
				// default stopped state.
				seekBar.setEnabled(false);
				// Nothing from this playlist is playing, so the stopped display is shown, the
				// blink stops and the list redraws.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the seek bar and elapsed time once, then reschedules itself 1000 ms later while the
	 * service is still playing. When playback stops it stops rescheduling, and a later
	 * updatePlayback starts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
	    {
	        if (audioService != null)
	        {
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						// The position is -1 here. SeekBar keeps progress within its range, so the
						// bar shows its minimum while the label reads "0:00".
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
	        }
	    }
	};

	/**
	 * Asks the manager to load "Audio41042_playlist.json" with the given maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver start an expansion.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.action.LOAD",
			null,
			this,
			Audio41042_PlaylistManager.class
		);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41042_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands currentPlaylist to the manager through its static setter and then sends SAVE with the
	 * same file name that loads use.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.action.SAVE",
			null,
			this,
			Audio41042_PlaylistManager.class
		);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41042_playlist.json");
		// The static hand-off must happen before startService so the manager sees this playlist
		// when it handles SAVE.
		Audio41042_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}
	
	/**
	 * Exactly one of play and pause is visible when both exist. Pause shows only when audio is
	 * playing and the service is playing this playlist; for example, while it plays another
	 * playlist the play button stays visible.
	 */
	private void updatePlayPauseButtons(boolean isAudioPlaying)
	{
		boolean playing = (isAudioPlaying && isPlayingThisPlaylist());
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE is tinted with primaryColor. SEQUENTIAL and any other mode reset the shuffle icon
	 * and use secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
	                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
	                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with
	 * primaryColor, while OFF and unknown modes use secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
        {
			switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The repeat-one icon is what tells ONE_TRACK apart from ALL_TRACKS, since both
                // get the same tint.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
				default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
            }
        }
	}

	/**
	 * Reuses a single Toast, so rapid taps on shuffle or repeat replace its text instead of
	 * queuing several toasts. Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() == 0) return;

		// The toast is created once with empty text, and its text is set just before each show.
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
	
	/**
	 * The view is looked up lazily and cached. If the layout lacks it, the call is ignored.
	 */
	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}

	/**
	 * currentTimeView stays null until this first call, which is why the blink runnable and
	 * resetBlink check it.
	 */
	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}
	
	/**
	 * Set the title TextView with the given title.
	 */
	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing. onSaveInstanceState saves it, and
		// updatePlayback and the receivers compare it against the no_track placeholder.
		statusText = title;
		
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	/**
	 * Only stops the timer once currentTimeView is known, and always leaves the label visible.
	 */
	private void resetBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Give the loaded playlist the service's playback position and state, then hand it to the service.
	 */
	private void adoptPlaylist(Playlist playlist)
	{
		// Moves the service's position onto a freshly loaded or expanded playlist, then hands that
		// playlist to the service. If the service holds a different playlist (isSamePlaylist
		// false), it returns without touching the service. If the service has no playlist, the new
		// one is handed over directly.
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service already holds this exact playlist object there is nothing to
				// carry over, and only the state copy below runs.
				if (!servicePlaylist.equals(currentPlaylist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}
					// The index comes from the service playlist while it still names the service's
					// current item. Otherwise the item is searched for in the new playlist, first
					// as an item and then by URI. For example, with a stale index and the current
					// item's URI at position 6 of the new list, the new current index becomes 6.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
							{
								index = playlist.indexOfUri(currentItem.uri);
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
				// The new playlist takes the service's playback state, so the rows show playing or
				// paused correctly.
				playlist.playbackState = audioService.getState();
			}
			// Start position 0 keeps the service from treating the hand-over as a seek.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Updates the controls from the audio service's broadcasts. Registered in onStart and removed
	 * in onStop, it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored while the service is playing some other playlist, so
			// those controls keep showing this list's stopped state.
			if (!isPlayingThisPlaylist())
			{
				// Only hear about messages for the current playlist
				return;
			}
			
			if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				// State changed, so set the new state
				String stateString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for null or
				// unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows the pause button and resets progress to zero before playback
					// begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped clears progress and shows the play button. A real title is blanked
					// to "", while the no_track placeholder is left as it is.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						
						// Don't wipe the title if Now Playing set it.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayback();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					// Paused starts the blink on the elapsed time label, and any later state calls
					// resetBlink to stop it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
				}
				// Every state change redraws the list so each row's play state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are applied only after updatePlayback has found the seek bar.
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
				// Null or empty text shows the no_track placeholder. While the service is stopped
				// and a real title is showing, non-empty text is replaced by "".
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					// Don't set the label if the player is stopped and a
					// title is already displayed.
					if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))
					)
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action))
			{
				// The error message takes the title's place and is stored in statusText, so
				// updatePlayback leaves it alone while titleView is cached.
				String errorText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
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
	
	/**
	 * Applies the manager's results. LOADED and EXPANDED replace currentPlaylist, apply the stored
	 * modes, pass it through adoptPlaylist and refresh the list and indicators. NOT_LOADED starts
	 * an expansion. ERROR parses the status, and only ERROR_EXPANDING stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is worked out before currentPlaylist is replaced, so it describes the old
				// playlist. A bound service with no playlist counts as true, and no service counts
				// as false.
				boolean playlistIsPlaying = (audioService != null
					? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))
					: false
					);
				// The stored modes override those read from the file, so the loaded list follows
				// the indicators.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio41042_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					adoptPlaylist(currentPlaylist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again at once.
					savePlaylist();
					
					// Whenever the service held the old playlist or none, it receives the new list
					// here as well.
					if (playlistIsPlaying)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					updatePlayback();
					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null) blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist
				startPlaylistExpansion();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, except nothing is saved here, since the expansion
				// was started with SAVE_AFTER_EXPANDING.
				boolean playlistIsPlaying = (audioService != null
					? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist))
					: false
					);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio41042_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					currentPlaylist = expandedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					adoptPlaylist(currentPlaylist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistIsPlaying)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				// The animation stops even when the manager has no playlist to hand back.
				stopRefreshAnimation();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41042.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
				if (errorString != null)
				{
					// valueOf needs a PlaylistStatus name; a status not listed in the switch is
					// ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items up to date.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, String, Object>
	{
		/**
		 * Must be assigned before execute, because doInBackground dereferences it at once and the
		 * class has no constructor that sets it.
		 */
		Audio41042 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Returns true if the recycler view should notify that the data set has changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread and reads the activity's playlist, service and cache
			// references directly. onStop cancels the task, and the loops check isCancelled before
			// each item.
			Playlist playlist = activity.currentPlaylist;
			boolean dataSetChanged = false;

			// Nothing happens without both a playlist and a bound cache service, and the result is
			// false.
			if (playlist != null && activity.cacheService != null)
			{
				// With cache history off, no file is checked, so isDownloaded stays false. Any
				// item marked downloaded is then cleared, and a DOWNLOADED one is reset to NONE.
				boolean enableHistory = CacheSettings.isCacheEnabled();
				boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					// The current item is looked up only when the service is playing this
					// playlist; otherwise AudioItem.empty() stands in.
					boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem streamItem = (isCurrentPlaylist)
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					
					final int tracksSize = activity.currentPlaylist.size();
					for (int i = 0; i < tracksSize; i++)
					{
						if (isCancelled()) break;
						
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(streamItem);

							// Items the cache service does not report as ready are skipped by this
							// cache reconciliation, but can still be marked as the playing item
							// below.
							if (activity.cacheService.isReady(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// A downloaded flag whose file is gone is cleared, and the
									// list is marked for redraw.
									boolean isDownloaded = false;

									if (enableHistory
									&& activity.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getPath(cacheItem.fileName));
										isDownloaded = file.exists();
									}
									
									if (!isDownloaded)
									{
										activity.cacheService.setDownloaded(uri, false);
										dataSetChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state is confirmed against disk, setting the
									// downloaded flag when the file exists and NONE when it does
									// not. Either way the list is redrawn.
									boolean isDownloaded = false;

									if (enableHistory
									&& activity.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getPath(cacheItem.fileName));
										isDownloaded = file.exists();
									}
									
									if (isDownloaded)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
								
								// With auto-download on, QUEUED remote, non-live items are
								// requested. A PLAYING or STREAMING state left on an item that is
								// no longer the service's current one becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadFiles
								&& state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										// Download the item.
										activity.cacheService.requestDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
								&& (!isCurrentPlaylist
									|| !isCurrentItem
									))
								{
									// Only stale PLAYING or STREAMING states are reset here.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}
			
							// The service's current item in this playlist is marked STREAMING or
							// PLAYING while playing, and PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									dataSetChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									dataSetChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service there is no current item, so only the downloaded and
					// DOWNLOADED checks against disk run.
					final int tracksSize = activity.currentPlaylist.size();
					for (int i = 0; i < tracksSize; i++)
					{
						if (isCancelled()) break;

						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isReady(uri))
							{
								boolean isDownloaded = false;

								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (enableHistory
									&& activity.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getPath(cacheItem.fileName));
										isDownloaded = file.exists();
									}

									if (!isDownloaded)
									{
										activity.cacheService.setDownloaded(uri, false);
										dataSetChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (enableHistory
									&& activity.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.cacheService.getPath(cacheItem.fileName));
										isDownloaded = file.exists();
									}
								
									if (isDownloaded)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.currentPlaylist != null)
			{
				AudioCacheService cache = activity.cacheService;
			}
			return new Boolean(dataSetChanged);
		}
		
		@Override
	    protected final void onPostExecute(Object result)
	    {
			// Runs on the main thread. The adapter is told to redraw only when something changed
			// and the task was not cancelled.
			boolean dataSetChanged = ((Boolean) result).booleanValue();
	        if (!isCancelled() && dataSetChanged)
			{
	            if (activity.recyclerView != null)
	            {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
	            }
	        }
	    }
	}
}
