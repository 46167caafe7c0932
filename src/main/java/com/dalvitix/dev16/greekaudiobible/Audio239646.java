/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to AudioService for playback
 * and to AudioCacheService for downloads, and mirrors playback in a seek bar, time labels, a
 * title, and the play/pause, shuffle and repeat controls. onStart binds both services and
 * registers three local broadcast receivers; onStop saves, unbinds and unregisters them. When the
 * playlist is expandable, loading, expanding and saving go to Audio239646_PlaylistManager by
 * intent, and its PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap in the new playlist and
 * hand it to the service. Context-menu group ids pick per-track actions such as ringtone setting
 * (after settings and storage permission checks), sharing, cache work and a two-dialog track-info
 * fetch.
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
 * Implements the button click listener and the adapter's item-click and context-menu callbacks, so
 * PlaylistAdapter sends row taps and long-presses back to this activity.
 */
public class Audio239646 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener  {

	private static boolean playbackControlsEnabled = true;

	/**
	 * Static, so every instance of the screen shares it; isActivityEnabled asks it with the key
	 * "none".
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Ids for the managed dialogs that onCreateDialog and onPrepareDialog switch on.
	 * DIALOG_GETTING_TRACK_INFO is shown first, and its prepare step starts the fetch.
	 * DIALOG_TRACK_INFO follows once showTrackInfo has filled the trackInfo fields.
	 */
	static final int
		DIALOG_TRACK_INFO          = 2,
		DIALOG_GETTING_TRACK_INFO  = 3;

	// Request code used for the write settings screen
	private static final int REQ_WRITE_SETTINGS = 50;

	@Override protected final boolean isActivityEnabled() {
		return Audio239646.adHelper.isEnabled(this, "none");
	}

	@Override public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected final String getActivityTitle() {
		return getString(R.string.Audio239646_activity_title);
	}

	@Override protected final String getActivityType() {	return "Audio";  }

	@Override protected final void setContentLayout() { setContentView(R.layout.audio_main); }

	/**
	 * Holds the last primary color passed to applyColors other than -1; it paints the background
	 * of the controls bar.
	 */
	private int barColor;

	// Last text shown in the track title view
	private String statusText;

	/**
	 * Taken from the binder in audioConnection and cleared in onDestroy. It stays set after an
	 * unbind, so code decides whether playback belongs to this screen through isPlaylistPlaying,
	 * not through a null check alone.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by cacheConnection. Whether the cache service can be called directly is
	 * decided by the audioCacheService null checks instead.
	 */
	private boolean cacheBound;

	// Variables to bind and use the AudioCacheService.
	private AudioCacheService audioCacheService;

	// Will be used to receive local broadcasts.
	private LocalBroadcastManager localBroadcastManager;

	// These receiver classes and associated intent filters are used to
	// receive local broadcast messages.
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Task to asynchronously synchronize cache states.
	private CacheSyncTask cacheSyncTask;

	// Used to persist reference to track info dialog
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live dialog,
	 * and onPrepareDialog reapplies it with a posted scrollTo, so a recreated dialog reopens at
	 * the same place.
	 */
	int trackInfoScrollY;

	/**
	 * Together with the other trackInfo strings below, filled by showTrackInfo, kept across
	 * recreation through the instance bundle, and read by onPrepareDialog. A null or empty value
	 * hides that section's heading, line and text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
	 * saved as a parcelable, and cleared when info arrives, when opening an asset fails, or when
	 * the progress dialog is cancelled.
	 */
	AudioItem pendingAudioItem;

	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can call
	 * cancel(true) on it.
	 */
	TrackInfoTask trackInfoTask;

	// URL of the last stream whose metadata could not be read
	volatile String lastBadHtml;

	/**
	 * True when the track resources call for expansion by the playlist manager. It decides whether
	 * onRestart reloads or re-expands, whether onStop saves, and, through refreshNeeded, whether
	 * the Refresh menu item exists.
	 */
	private boolean playlistExpandable;

	// Flag to indicate a pending request to play from the first track
	private boolean resumeFromStart;

	private boolean configRetained;

	/**
	 * Assigned in onCreate, before onStart binds the services, so the service callbacks and
	 * broadcast handlers that read its adapter run after it exists.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	// The menu item for refreshing the playlist
	private MenuItem refreshMenuItem;

	// Flags to track whether there is a pending request to start the
	// progress animation ("Refresh" menu item)
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the Refresh item. It is set from playlistExpandable and
	 * saved across recreation under NeedRefreshAction.
	 */
	private boolean refreshNeeded;

	/**
	 * True while the track info dialog is up. The dialog's OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog's views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. PlaylistManager broadcasts replace it, and
	 * onServiceConnected may swap it for the service's own copy when the two match.
	 */
	private Playlist playlist;
	private TrackInfoTask trackInfoLoader;

	// Playback user interface elements
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to TrackNames.getName to name a track when a share text would otherwise be empty.
	 */
	int currentTrackIndex = -1;

	// Request type for which permission was requested
	private int pendingPermissionIndex = -1;

	// Track index for which permission was requested
	private int pendingRingtoneType = -1;

	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	// Used to show mode change messages
	private Toast toast = null;

	// Theme colors used to tint various icons
	private int accentColor = -536870913;

	/**
	 * Starts equal to accentColor; applyThemeColors overwrites both before any control is tinted.
	 */
	private int inactiveColor = -536870913;

	// Flags to track binding states.
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called. This stops a second onStart from binding again before
	 * onServiceConnected sets serviceBound. onStop unbinds when either flag is set and then clears
	 * both.
	 */
	private boolean bindRequested = false;

	/**
	 * These four flags gate both the context-menu entries and their handlers. With the values set
	 * here, share is the only action offered besides track info.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;

	private boolean showShareAction = true;
	/**
	 * Flipped by the blinker on each tick to alternate the current-time label.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread. Runnables posted through it by showTrackInfo
	 * and the error paths therefore run on the UI thread, whatever thread the caller is on.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation at creation time, recorded once in onCreate.
	 */
	private int rotation = -1;

	// Index of a track (if any) to start playing immediately when the
	// playlist is loaded. -1 means no such track exists.
	private int autoPlayTrack = -1;

	/**
	 * Service connection for the AudioService.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override 
		public final void onServiceConnected(final ComponentName className, final IBinder service) {  
			// The reference obtained from the binder may be null, so the steps below check
			// audioService again before using it.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Draws the controls now that a service exists; until this point refreshPlayerUi had
			// shown the idle state.
			refreshPlayerUi();

			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// A paused session of this playlist stops the current-time blinker and leaves the
				// label in whatever visibility it has.
				if (blinker != null)  blinker.stop();
			}

			// If the service has no playlist yet, it adopts this one without autoplay. If it
			// already holds a matching playlist, the activity switches to the service's object so
			// both share one current index and order, and the adapter is pointed at it. A
			// different playlist in the service is left untouched.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
	                final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
	                if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}

				// A track requested by the launch intent takes priority over resumeFromStart. Both
				// are cleared once acted on, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1; 
					resumeFromStart = false;
				} else if (resumeFromStart) {
					playTrackAt(0);
					resumeFromStart = false;
				}
			}

			// Button states come from the saved preferences, not from the service, so they match
			// what the menus show.
			updateShuffleButton(getPlaylistMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override 
		public final void onServiceDisconnected(final ComponentName className) {  
			// Only the flag is cleared; audioService keeps its last value, and onStop still
			// unbinds because of that flag or bindRequested.
			serviceBound = false;
		}
	};

	/**
	 * Service connection for the {@link AudioCacheService}.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override 
		public final void onServiceConnected(final ComponentName className, final IBinder service) {  
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			if (audioCacheService != null) {
				// Selects the shared cache file first, then merges this screen's cache file into
				// it.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Audio239646_cache.dat");
			}
		}

		@Override 
		public final void onServiceDisconnected(final ComponentName className) {  
			cacheBound = false;
			// Dropped together with the cache binding.
			trackInfoLoader = null;
		}
	};

	/**
	 * Toggles the visibility of the current time view.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick shows the label when blinkVisible is set, hides it otherwise, and then flips
		// the flag, so successive ticks alternate. stopBlinking restores VISIBLE.
		@Override public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE); 
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the play time during playback.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Re-posts itself every 1000 ms only while the service reports playing, so the chain ends
		// on its own when playback pauses or stops. refreshPlayerUi is what starts it.
		@Override public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					final int position = audioService.getPosition(); 
					// A position of -1 means the service has none; the label then shows 0:00
					// instead of formatting -1.
					if(position != -1) {
						seekBar.setProgress(position); 
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position); 
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/** Called when the activity is first created. */
	@Override public void onCreate(Bundle savedInstanceState)  { 
		// The broadcast manager and views are set up before the saved state is read, because
		// restoring statusText writes straight into the track title view.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239646_activity_title);

		// setInflatedId(NO_ID) lets the inflated root keep the id from its own layout, which
		// applyColors later looks up as R.id.music_controls. If inflation returns null, the stub
		// is hidden.
		final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// Play and pause are cached in fields because setPlayPauseVisible toggles them often; the
		// other buttons only need listeners.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// Fixed size lets RecyclerView skip relayout of itself when rows change, which happens on
		// every playback state broadcast.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

		// True when the track info dialog is showing or its data is being fetched
		boolean trackInfoPending;

		// trackInfoPending starts from ShowingTrackInfo and is also set when a fetch was in
		// progress. Either case makes the playlist load below pass 0 instead of 86400000 as the
		// maximum age.
		if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			// The key must match the one used in onSaveInstanceState exactly, including its
			// spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text without waiting for the service to reconnect.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
		} else {
			trackInfoPending = false;
		}

		final Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreation after a rotation does not start
		// the requested track a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		resumeFromStart = false;

		// Only decides here when the manager is idle. While it is loading or expanding, its
		// broadcast is left to deliver the playlist, and only the flags and the spinner are set
		// up.
		if (!Audio239646_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239646_track_types,
					R.array.Audio239646_track_files);

			if (playlistExpandable) {

				refreshNeeded = true;
				// The maximum age is 86400000 ms, which is 24 hours. The result arrives as
				// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
				loadPlaylist(!showingTrackInfo && !trackInfoPending
					? 86400000L
					: 0L);
			} else {
				// A fixed playlist is built right away from the four parallel resource arrays. It
				// carries the saved shuffle and repeat modes and is shown at once, with no round
				// trip through the manager.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio239646/playlist_351623_214224_239646";
				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
						R.array.Audio239646_track_files,
						R.array.Audio239646_track_titles,
						R.array.Audio239646_track_descriptions,
						R.array.Audio239646_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation playlistExpandable comes from the bundle. On a fresh launch it is
			// computed here, and refreshNeeded is set to the same value.
			if(savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239646_track_types, R.array.Audio239646_track_files);
			}
			// Queues the spinner; it starts for real once the options menu exists.
			if (Audio239646_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Routes the volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		final Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// getDefaultDisplay can return null, in which case rotation stays -1.
		if (display != null) rotation = display.getRotation();

		// -1 asks applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * With -1, the accent is the text color of the toolbar theme, when that attribute resolves;
	 * otherwise the argument itself is the accent. The inactive color starts equal to the accent
	 * and becomes the theme's secondary color when the toolbar theme exists. Play, pause, prev,
	 * next, the title and both time labels get the accent; shuffle and repeat get the inactive
	 * tint until updateShuffleButton and updateRepeatButton set their modes.
	 */
	private void applyThemeColors(final int barColor) {
		final Context accentResId;
		if (barColor == -1) {
			final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentResId = ThemeUtils.getThemedContext(this, themeResId);
				accentColor = ThemeUtils.getTextColor(accentResId);
			}
		} else {
			accentColor = barColor;
		}
		inactiveColor = accentColor;

		final Context inactiveResId;
		final int inactiveThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (inactiveThemeResId != 0) {
			inactiveResId = ThemeUtils.getThemedContext(this, inactiveThemeResId);
			inactiveColor = ThemeUtils.getSecondaryColor(inactiveResId, accentColor);
		}

		final ImageView playControl = (ImageView)findViewById(R.id.play);
		if (playControl != null) {
			playControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseControl = (ImageView)findViewById(R.id.pause);
		if (pauseControl != null) {
			pauseControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

        final TextView trackTitle =
			(TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

        final TextView timeCurrent =
			(TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		final ImageView prevControl = (ImageView)findViewById(R.id.prev);
		if (prevControl != null) {
			prevControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextControl = (ImageView)findViewById(R.id.next);
		if (nextControl != null) {
			nextControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleControl =
			(ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleControl != null) {
			shuffleControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatControl =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatControl != null) {
			repeatControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotal =
			(TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}
	
	/**
	 * A primaryColor of -1 leaves the bar background alone. The accentColor parameter hides the
	 * field and is passed on as the argument of applyThemeColors, so an accent of -1 falls back to
	 * the theme lookup.
	 */
	@Override protected final void applyColors(final int primaryColor, final int accentColor) {
		if (primaryColor != -1) {
			this.barColor = primaryColor;
			final LinearLayout controlsLayout =
				(LinearLayout)findViewById(R.id.music_controls);
	        if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(barColor);
			}
		}

		applyThemeColors(accentColor);
	}

	/**
	 * Return event category for analytics.
	 */
	private static String getEventCategory() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services once per start cycle and registers each receiver only if onStop cleared
	 * it, so a repeated onStart never registers a receiver twice. It ends with refreshPlayerUi so
	 * the controls match the current service state.
	 */
	@Override protected void onStart() {
		super.onStart();

		// Read stream mode, since it may have changed
		streamMode = PodcastPreferences.getPlayerType(this);

		// Both services are bound under the same flag so that onStop unbinds them together.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent startIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {

			final IntentFilter audioIntentFilter = 
				new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {

				localBroadcastManager.registerReceiver(audioServiceReceiver, 
						audioIntentFilter); 
			}
		}

		if ((setRingtoneReceiver == null)) {
			final IntentFilter setRingtoneIntentFilter =
				new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
		}

		if ((playlistManagerReceiver == null)) {
			final IntentFilter playlistManagerIntentFilter =
				new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
		}

		// Until the connection arrives, audioService is null or stale, so this usually draws the
		// idle state first.
		refreshPlayerUi();
	}

	/**
	 * On return from the stopped state, an expandable playlist follows the manager's last status:
	 * EXPANDED expands again, and SAVED reloads the saved file with the 86400000 ms maximum age.
	 * Any other status does nothing here.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus playlistStatus = Audio239646_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list position and playback state on every pause, so refreshPlaylistView can scroll
	 * back to the same row.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaylistState();
		configRetained = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops the view references.
	 * onStart rebuilds each of these.
	 */
	@Override protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio239646_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancel the cache synchronize task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when a bind was only requested as well, since bindService was already called in
		// that case.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister receivers if still registered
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

		// unload the UI references
		trackTitleView = null;
		// refreshPlayerUi looks the seek bar up again on the next start.
		seekBar = null;
		// Also clears progressPending, so a spinner request does not carry over into the next menu
		// creation.
		stopRefreshAnimation();
	}

	@Override protected void onDestroy() {
		// cancel(true) may interrupt the fetch's worker thread; the pending item and service
		// reference are then dropped before the base teardown.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is going through a configuration change; onPause resets the
        // flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Keys mirror the reads in onCreate. The scroll offset is written only while the info dialog
	 * is showing and its view exists; otherwise restore falls back to 0.
	 */
	@Override public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ((showingTrackInfo) && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override protected void onRestoreInstanceState(final Bundle savedInstanceState)  { 
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Seeds the manager, through the static setLoadedPlaylist, with a playlist that carries the
	 * path, modes and id but no tracks added here. It then sends EXPAND with the four resource
	 * ids, the file name and SAVE_AFTER_EXPANDING. The result is handled when PLAYLIST_EXPANDED is
	 * received, and the spinner starts now or once the menu exists.
	 */
	private void expandPlaylist() {
		final Intent intent =
				new Intent("com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio239646_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio239646/playlist_351623_214224_239646";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio239646_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239646_track_files);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239646_track_titles);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239646_track_descriptions);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239646_track_types);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239646_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
	 * to the saved listIndex, defaulting to 0, and handles a pending auto-play. Playback starts
	 * only when the service is stopped, or paused on a different playlist, so a running session is
	 * never interrupted. For example, with autoPlayTrack 3 and the service paused on this same
	 * playlist, nothing plays and autoPlayTrack becomes -1.
	 */
	private void refreshPlaylistView() {
		if(playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio239646));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

		// get the saved position of the playlist and restore it
		final SharedPreferences playlistStateInfo = getPreferences(MODE_PRIVATE);
		if(playlistStateInfo != null) {
			final int savedIndex = playlistStateInfo.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(savedIndex);
		}

		if(playlist == null || audioService == null) return;

		if(autoPlayTrack >= 0) {
			final boolean isPlaylistPlaying =
				playlist.isSamePlaylist(audioService.getPlaylist());
			if( audioService.isStopped() ||
					( audioService.isPaused() &&
						!isPlaylistPlaying ) ) {
				playTrackAt(autoPlayTrack); 
			}
			autoPlayTrack = -1;
		} else if(resumeFromStart) {
			final boolean isPlaylistPlaying =
				playlist.isSamePlaylist(audioService.getPlaylist());
			if( audioService.isStopped() ||
					( audioService.isPaused() &&
						!isPlaylistPlaying ) ) {
				playTrackAt(0);
			}
		} else {
			return;
		}
		resumeFromStart = false;
	}

	/**
	 * Negative positions, such as a row that no longer has an adapter position, are ignored.
	 */
	@Override public final void onItemClick(final int pos) {
		if(pos < 0) return;
		playTrackAt(pos);
		getEventCategory();
		getString(R.string.Audio239646_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239646");
	}

	/**
	 * Moves the playlist cursor first, then looks up the item through the adapter. With both an
	 * item and a service, it hands the service the playlist and sends a play intent with
	 * TRACK_INDEX; otherwise only the cursor moves. If the activity is not bound yet, it binds
	 * with the same intent and leaves the UI refresh to onServiceConnected.
	 */
	private void playTrackAt(final int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing the view reference makes refreshPlayerUi treat the title as unset and
			// rewrite it from the service's now-playing text.
			trackTitleView = null;

			if(!serviceBound) {

				bindRequested = true;
				bindService(playIntent, 
					audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the
	 * activity-private file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the playlist, retints the button, and saves the mode
	 * name with commit, which writes synchronously. A toast is shown only for a non-empty message;
	 * menu selections pass null.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

		if(audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatButton(repeatMode);

		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {

				editor.putString("REPEAT_MODE", repeatMode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showMessage(message);
	}

	/**
	 * Turning shuffle on shuffles the activity's playlist. The service's playlist is reshuffled
	 * only when its order differs from the activity's, or when the activity has no playlist.
	 * Turning shuffle off only records SEQUENTIAL and reorders nothing here.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist =
			(audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleButton(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {

				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showMessage(message);
	}

	/**
	 * The saved preference always wins, with OFF as the default. valueOf never returns null and
	 * throws IllegalArgumentException for a stored name that is not a constant, so the fallback
	 * chain through playlist, service and OFF runs only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name()));
		}

		if(repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same valueOf rule for
	 * unknown stored names.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

		Playlist.ShuffleMode shuffleMode = null;

		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	// Save the list position and playback state of the playlist.
	private void savePlaylistState() {
		if (layoutManager != null) {
			final int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			final int index = first != -1 ? first : 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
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
	}

	/**
	 * Pins Share to the action bar or removes it. The Refresh item is kept only when refreshNeeded
	 * is set, and a spinner request queued earlier through progressPending is started now that the
	 * item exists.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			final MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs each time the menu opens and checks the radio items from the saved modes. Any shuffle
	 * mode other than SEQUENTIAL checks shuffle_mode_on; a repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks repeat_mode_off.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {

		// Update shuffle (playlist mode) menu check items
		final MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
		if (playlistModeItem != null) {
			final SubMenu shuffleMenu = playlistModeItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem item = shuffleMenu.findItem(
					getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}
		
		// Update repeat menu check items
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Default id is to repeat off
				int repeatResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatResId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatResId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				final MenuItem item = repeatMenu.findItem(repeatResId);
				if (item != null) item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Unhandled items go to super. Repeat items count as handled only when a playlist exists, and
	 * the two shuffle cases leave handled false, so super also receives them.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				// This item only shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saving the list position first lets refreshPlaylistView scroll back to it once the
			// expanded playlist arrives.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventCategory();
				getString(R.string.Audio239646_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239646");
				Analytics.logAction("Audio", "Refresh", null);
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// The assignment inside the condition records whether a playlist exists as the
				// handled result.
				if ((handled = (playlist != null))) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_off:
				if ((handled = (playlist != null))) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if((handled = (playlist != null))) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			// Builds the share text in order of preference. First comes the service's now-playing
			// text, skipped when it is the no_track placeholder, followed by the URI for a remote
			// item. Next comes the playlist's current item formatted by getNowPlayingText. Last
			// comes a listening_to string naming currentTrackIndex through TrackNames.
			case R.id.share:
				String shareString = "";
				if(audioService != null && audioService.hasTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null &&
						trackTitle.length() > 0 &&
						!(trackTitle.equals(getString(R.string.no_track)))) {

						shareString = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null &&
						currentItem.isRemote()) {
						// A space separates the title text from the URI only when there is title
						// text; a remote item with no usable title shares the bare URI.
						if(shareString.length() > 0)
							shareString = shareString + " ";
						shareString = shareString + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareString = getNowPlayingText(playlist.getCurrentItem());
				}

				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to,
						TrackNames.getName(this, currentTrackIndex));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The stop is sent as an intent, so it reaches the service even after the binding is
			// gone, as long as audioService was once set.
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist accepts. The UI updates and
	 * broadcast handling depend on it, so playback of a different playlist leaves this screen's
	 * controls idle.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The menu item id carries the track index and the group id carries the action: 6 is track
	 * info, 1 ringtone, 2 notification sound, 3 alarm sound, and 4 share. The ringtone entry also
	 * needs hasPhone. An index the playlist rejects gets no entries.
	 */
	@Override public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem audioItem = playlist.getItem(index);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasPhone())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (allowNotificationSound)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (allowAlarmSound)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (allowShare)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the track index from the item id and dispatches on the group id. Groups 1 to 3 go
	 * through the write-settings and storage permission checks before setAsRingtone; 4 shares; 11
	 * to 19 cover download, play, pause, stop, rewind and cache deletion; 6 starts the track info
	 * flow. An item id of -1 or an unknown group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			final int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean handledHere = false;
				switch(groupId) {
				case 1:
					if (allowRingtone) {
						if (canWriteSettings()) {
							// The type code (1, 2 or 3) also serves as the permission request code
							// that onRequestPermissionsResult maps back to a RingtoneManager type.
							checkStoragePermission(1, trackIndex);
						} else {
							checkWriteSettings(1, trackIndex);
						}
					}
					break;
				case 2:
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							checkStoragePermission(2, trackIndex);
						} else {
							checkWriteSettings(2, trackIndex);
						}
					}
					break;
				case 3:
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							checkStoragePermission(3, trackIndex);
						} else {
							checkWriteSettings(3, trackIndex);
						}
					}
					break;
				case 4:
					if (allowShare) {
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if(audioItem != null) {
								// getNowPlayingText formats the long-pressed item, not the one
								// currently playing.
								String shareString = getNowPlayingText(audioItem);
								if (shareString.length() == 0) {
									shareString = getString(R.string.listening_to,
										TrackNames.getName(this, currentTrackIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareString);
							} else {
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if(intent != null) {
							startActivity(intent);
						}
					}
					break;
				default:
					switch (groupId) {

					// Download the track and play it when ready.
					case 11:
						// Downloads a non-live track and plays it when it is ready. A
						// PendingIntent wraps a PLAY intent for AudioService carrying the index,
						// player type, playlist id, manager prefix and title. It also carries a
						// second PendingIntent that asks the playlist manager to load
						// Audio239646_playlist.json.
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null
								&& audioItem.hasSource()
								&& !(audioItem.type.isLiveStream())) {

								// PendingIntents whose intents differ only in extras are treated
								// as the same, so a fresh request code per call keeps each
								// download's play intent, and the nested load intent, from
								// replacing an earlier one.
								final int requestCode = IdGenerator.next();
								final Playlist playlist = this.playlist;
								final String trackTitle = audioItem.title;
								final Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
									null, this, AudioService.class);
								playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
								if (playlist != null)
									playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", playlist.id);
								playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
									Audio239646_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", trackTitle);
								}

								final Intent loadIntent =
									Audio239646_PlaylistManager.createLoadIntent(this, "Audio239646_playlist.json");
								playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								final PendingIntent pendingIntent =
										PendingIntent.getService(this, requestCode, playIntent, 0);

								if (pendingIntent != null) {
									if (audioCacheService != null) {
										// With the cache service bound, it is called directly.
										// Otherwise the same request goes as a DOWNLOAD intent
										// with AUTOPLAY and the play PendingIntent, and the
										// service is started for it.
										audioCacheService.startDownload(audioItem.uri,
											 false, true, pendingIntent);
									} else {
										final Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
											pendingIntent);

										startService(downloadIntent);
									}

									getEventCategory();
									getString(R.string.Audio239646_activity_title);
									Analytics.logEvent("Audio", "Play", "Audio239646");
								} else {
									Toast
									.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
								}
							}
						}
						break;

					// Download requested.
					case 12:
						// Downloads the track without playing it, by direct call or DOWNLOAD
						// intent, with the same no-source and live-stream exclusions as group 11.
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null
								&& audioItem.hasSource()
								&& !(audioItem.type.isLiveStream())) {

								if (audioCacheService != null) {
									audioCacheService.requestDownload(audioItem.uri);
								} else {
									final Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);

									startService(downloadIntent);
								}
							}
						}
						break;

					// Cancel download requested.
					case 13:
						// Cancelling needs the bound cache service; without it the request is
						// dropped.
						if (playlist != null && audioCacheService != null) {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;

					case 14:
						// Groups 14 and 15 both play the chosen track and log the play.
						playTrackAt(trackIndex);
						getEventCategory();
						getString(R.string.Audio239646_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio239646");
						break;

					case 15:
						playTrackAt(trackIndex);
						getEventCategory();
						getString(R.string.Audio239646_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio239646");
						break;

					case 16:
						// Pauses whatever the service is playing, provided it is this playlist.
						// The track index is only checked for validity and is not compared with
						// the playing track.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isValidIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
						}
						break;

					case 17:
						// Same checks as pause, but sends the stop action.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isValidIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
						}
						break;

					// Rewind the track to its start.
					case 18:
						// When this playlist is playing, it seeks to 0 and resets the cached
						// progress of the chosen URI. Otherwise it only resets the cached
						// progress, which needs the cache service. The rows are repainted only
						// when one of these happened.
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isValidIndex(trackIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);

								audioService.seekTo(0);

								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								}
								handledHere = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								handledHere = true;
							}
							if (handledHere) {
								final RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) adapter.notifyDataSetChanged();
							}
						}
						break;

					// Delete the cached file.
					case 19:
						// Deletes the cached file through the bound service, or through a DELETE
						// intent when the service is not bound.
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteFile(audioItem.uri);
								} else {
									final Intent deleteIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);

									startService(deleteIntent);
								}
							}
						}
						break;

					default:
						// Groups not known here are passed to super, and its result is returned.
						return super.onContextItemSelected(item);
					}
					break;
				}
			} else if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null) {
					audioItem.type.isLiveStream();
					pendingAudioItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			// Every group handled above returns true, including ones whose allow flag turned the
			// action off.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Records the request in the pending fields, then takes one of three paths. With the
	 * permission held, it runs setAsRingtone now and clears the fields. Without it, it requests
	 * WRITE_EXTERNAL_STORAGE with the type as request code, or first shows a rationale dialog
	 * whose OK makes that request. The request paths leave the fields set for
	 * onRequestPermissionsResult; cancel or decline clears them.
	 */
	private void checkStoragePermission(final int type, final int pos) {
		pendingPermissionIndex = type;
		pendingRingtoneType = pos;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            // Show an explanation, then request the permission if the user agrees.
	        	showPermissionDialog(getString(R.string.file_save_permission_request),
	        			new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {

						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionIndex still holds the type here, so the request
							// code is the same as on the direct path.
							ActivityCompat.requestPermissions(Audio239646.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionIndex);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionIndex = -1;
							pendingRingtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionIndex = -1;
						pendingRingtoneType = -1;
					}
				});
	            return;
	        }

			ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
			return;
	    }

		// Maps the type codes 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm
		// types; other values do nothing.
		switch (type) {
		case 1:
			setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionIndex = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; back
	 * or an outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();

		dialog.show();
	}

	/**
	 * Request codes 1 to 3 are the ringtone types sent by checkStoragePermission. An empty
	 * grantResults, as from an interrupted request, counts as denied. The pending fields are
	 * cleared in every case, including codes passed to super.
	 */
	@Override public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
	    switch (requestCode) {
	        case 1:
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        case 2:
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
	        	}
	            break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
	    }

		pendingPermissionIndex = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Explains the need and then opens the system write-settings screen for this package. The
	 * answer is checked in onActivityResult under REQ_WRITE_SETTINGS, where the pending fields
	 * resume the flow.
	 */
	private void checkWriteSettings(final int type, final int pos) {
		pendingPermissionIndex = type;
		pendingRingtoneType = pos;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    			intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
					startActivityForResult(intent, REQ_WRITE_SETTINGS);
					return;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionIndex = -1;
					pendingRingtoneType = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionIndex = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Before API 23 no separate grant exists, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
	}

	/**
	 * Clears the task and the pending item at once, then, on the handler's thread, swaps the
	 * progress dialog for the info dialog. Non-empty metadata puts the song title under the track
	 * title and builds a status block; otherwise only the title and description are used. Artist,
	 * album and year are blanked so those sections hide, and the scroll starts at the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		pendingAudioItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						String line;
						final String newLine = System.getProperty("line.separator");
						// For example, title "Track A" with song "Song B" becomes "Track A", a
						// blank line, then "Song B", using the platform line separator.
						if (metadata.getSongTitle().length() > 0)
							line = audioItem.title + newLine + newLine + metadata.getSongTitle();
						else line = audioItem.title;
						trackInfoTitle = line;

						final StringBuilder sb = new StringBuilder()
								.append(getString(metadata.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline))
								.append(newLine)
								.append(getString(R.string.metadata_current_listeners,
										Integer.valueOf(metadata.currentListeners),
										Integer.valueOf(metadata.uniqueListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_peak_listeners,
										Integer.valueOf(metadata.peakListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_max_listeners,
										Integer.valueOf(metadata.maxListeners)))
								.append(newLine)
								.append(getString(R.string.metadata_bitrate,
										Integer.valueOf(metadata.bitrate)));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					Audio239646.this.showDialog(DIALOG_TRACK_INFO);

					// The analytics label records whether this URL differs from the last one whose
					// metadata failed.
					if (Audio239646.this.isNewTrackHtml(audioItem.uri)) {
						Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * False for a null URL or for the URL stored in lastBadHtml. A stream whose metadata failed
	 * before is therefore not queried again, and onPrepareDialog shows empty metadata for it
	 * instead.
	 */
	private boolean isNewTrackHtml(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs are created once per id and reused until removed. The info layout is kept in
	 * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
	 * offset.
	 */
	@Override protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		final AlertDialog.Builder builder;
		ProgressDialog progressDialog;
		switch (id) {
		// track info dialog
		case DIALOG_TRACK_INFO:
	        trackInfoView = LayoutInflater.from(Audio239646.this).inflate(R.layout.audio_track_info, null); 
	        builder = new AlertDialog.Builder(Audio239646.this);
			dialog = builder.setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).
				create();
			break;
		// progress dialog - show while getting track info
		case DIALOG_GETTING_TRACK_INFO:
	        progressDialog = new ProgressDialog(Audio239646.this);
            dialog = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {  
	            @Override public final void onCancel(DialogInterface dialog) {  
	            	// Cancelling while a fetch runs stops it, clears the pending item, and removes
	            	// the managed dialog so the next show builds a fresh one.
	            	if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
	                	trackInfoTask = null; 
	                	pendingAudioItem = null;
	            		removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Runs before every show. It also runs when the activity restores a managed dialog after
	 * recreation, which is how a pendingAudioItem restored from the bundle gets its fetch
	 * restarted.
	 */
	@Override protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			// Without an active info request or an inflated view, the dialog keeps whatever it
			// showed before.
			if(!(showingTrackInfo) || (trackInfoView == null)) {
				break;
			}

			TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					tv.setText(trackInfoTitle);
				} else {
					tv.setText(getString(R.string.track_has_no_title));
				}
			}

			// Each optional section, artist here and album, year, shoutcast and description below,
			// shows its heading, divider and text together only when its value is non-empty, and
			// hides all three otherwise.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (tv != null) { 
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					// The saved scroll is restored only in this branch. Posting waits until the
					// new text has been laid out, since scrolling earlier would be limited by the
					// old content height.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY); 
							} 
						});
					}
				}
			} else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Live streams are queried with MetadataTask unless the URL failed before, in which
			// case empty metadata is shown at once. Other tracks use AssetInfoTask on an opened
			// asset descriptor, or FileInfoLoader on the URI, with a listener bound to this
			// activity and item. With no pending item, an unable-to-get-info runnable is posted
			// instead.
			if(pendingAudioItem != null) {
				final AudioItem audioItem = pendingAudioItem;

				if (audioItem.type.isLiveStream()) {

					if (isNewTrackHtml(audioItem.uri)) {
						pendingAudioItem = audioItem;
						final MetadataTask metadataTask =
							new MetadataTask(new Audio239646_DownloadTrackInfoListener(this, audioItem));
						trackInfoTask = metadataTask;
				        metadataTask.execute(new String[]{audioItem.uri});
					} else {
						// Return empty metadata if we're trying again on an invalid URL.
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingAudioItem = audioItem;
					final MetadataListener trackInfoTaskListener = new Audio239646_MetadataTrackInfoListener(this, audioItem);

					if (audioItem.isAsset()) {
						final AssetInfoTask infoTask = new AssetInfoTask(trackInfoTaskListener);
						trackInfoTask = infoTask;

						try {
							final String filename = audioItem.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// An asset path is relative to the playlist folder when one is set. An
							// open error falls back, through the handler, to the track's own title
							// and description.
							final String relativePath = folder != null && !"".equals(folder)
								? folder + "/" + filename
								: filename;
							// openFd throws IOException for a missing asset or one stored
							// compressed; the catch clears the fetch state and posts the error
							// runnable.
							infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingAudioItem = null;
							if(handler != null) {
								handler.post(new Audio239646_TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						final FileInfoLoader streamInfoTask = new FileInfoLoader(trackInfoTaskListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				if(handler != null) {
					handler.post(new Audio239646_UnableToGetInfoRunnable(this));
				}
				Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes
	 * checkStoragePermission with the saved type and track. A refusal drops the pending request.
	 */
	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQ_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionIndex != -1 && pendingRingtoneType != -1)
					checkStoragePermission(pendingPermissionIndex, pendingRingtoneType);
			} else {
				pendingPermissionIndex = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, a device without
	 * a phone radio, returns false.
	 */
	private boolean hasPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index, a non-live item, and, for
	 * TYPE_RINGTONE only, a phone. It then hands the item, playlist folder and type to
	 * SetRingtoneService. Each failed check shows its own toast instead.
	 */
	private void setAsRingtone(final int index, final int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (!(audioItem.type.isLiveStream())) {
 						if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					} else {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
						R.string.unable_to_set_no_external_storage,
						getTypeName(type)),
						Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for anything but the three RingtoneManager types; the callers here pass only those
	 * three constants.
	 */
	private String getTypeName(final int type) {

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds the text passed into the listening_to string. An untitled item uses its URI. A titled
	 * item gets a parenthesised, comma-separated list of whichever of artist, album and year are
	 * present, and remote items add a space and the URI. For example, title "Psalm 23" with artist
	 * "A" and year "1990" and no album gives "Psalm 23 (A, 1990)". A null item gives listening_to
	 * with an empty text.
	 */
	private String getNowPlayingText(final AudioItem audioItem) {

		String nowPlayingText = "";
		if(audioItem != null) {

			String trackTitle = audioItem.title;

			if(trackTitle == null ||
				trackTitle.length() <= 0) {
				final String text = audioItem.uri;
				if(text != null &&
					text.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum  = (album  != null && album.length()  > 0);
				boolean hasYear   = (year   != null && year.length()   > 0);
					
				if(hasArtist || hasAlbum || hasYear) {
					trackTitle = trackTitle + " (";
					if(hasArtist) {
						trackTitle = trackTitle + artist;
						if(hasAlbum) {
							trackTitle = trackTitle + ", " + album;
							if(hasYear) {
								trackTitle = trackTitle + ", " + year;
							}
						} else if(hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if(hasAlbum) {
						trackTitle = trackTitle + album;
						if(hasYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if(hasYear) {
						trackTitle = trackTitle + year;
					}
					trackTitle = trackTitle + ")";
				}
				if(audioItem.isRemote()) {
					nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
				} else {
					nowPlayingText = trackTitle;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Play hands the service the playlist and plays its current index, or 0 without a playlist.
	 * Prev and next go to the service only when it plays this playlist; otherwise they just move
	 * the cursor and repaint the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;
			if(id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					final int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventCategory();
					getString(R.string.Audio239646_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239646");
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {

					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {

					intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.prev) {
				if(isPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {

				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * If the menu has not been created yet, the request is remembered in progressPending and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Looks up the seek bar each time, because onStop drops the reference. When the service is not
	 * playing this playlist, it shows the idle state and repaints the rows. Otherwise it sets the
	 * range to the duration, the position, total time and title, starts the one-second updater
	 * while playing, and installs a seek listener.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) { 

			if(audioService == null || !(isPlaylistPlaying())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			} else { 

				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when there is no view reference yet, nothing was
					// shown, or the placeholder is showing. This keeps an error or status text
					// from being overwritten on each refresh.
					if(trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if(audioService.isPlaying()) {
						// Every call made while playing posts another updater.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it plays this playlist, but the time
				// label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override public final void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				setPlayPauseVisible(audioService.isPlaying());
			}
		}
	}


	/**
	 * Sends LOAD with the file name and maximum age. The outcome comes back as PLAYLIST_LOADED, or
	 * as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.action.LOAD",
				null, this, Audio239646_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239646_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist travels to the manager through the static setLoadedPlaylist holder, not in the
	 * intent, and is set before the service is started.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.action.SAVE",
				null, this, Audio239646_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239646_playlist.json");
		Audio239646_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

    /**
     * A true argument shows pause and hides play, but only while isPlaylistPlaying holds.
     * Otherwise play is shown, so another playlist's playback never shows this screen's pause
     * button.
     */
    private void setPlayPauseVisible(final boolean playerVisible) {

        int playerVisibility = playerVisible && isPlaylistPlaying()
            ? View.GONE
            : View.VISIBLE;

        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playerVisibility == View.GONE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) 
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playerVisibility == View.GONE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	@SuppressWarnings("deprecation")
	private void updateShuffleButton(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleControl =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleControl != null) {
			switch(mode) {
			case SHUFFLE:
				shuffleControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleControl.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatButton(final Playlist.RepeatMode mode) {
		final ImageView repeatControl =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatControl != null) {
			switch(mode) {
			case OFF:
				repeatControl.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatControl.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatControl.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The tint from the next call replaces this one.
				repeatControl.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatControl.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatControl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * A single Toast is reused, so quick toggles replace the text on screen instead of queueing
	 * several toasts.
	 */
	private void showMessage(final String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show(); 
			}
		}
	}

	/**
	 * Looked up once and cached; onStop does not clear this reference.
	 */
	private void setTotalTime(final String time) { 
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(final String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing. It is saved in the bundle and compared
	 * with the no_track placeholder elsewhere.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;

		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing until the label has been looked up; otherwise it stops the blinker and leaves
	 * the label visible.
	 */
	private void stopBlinking() {
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE); 
		}
	}

	// True when the cached file for the given key exists on storage
	private boolean cacheExists(final String path) {
		// The key is turned into a file path by the cache service; a null or empty key counts as
		// not cached.
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getPath(path)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track where possible
	private void syncPlaylistWithService(final Playlist loadedPlaylist) {
		// When the service holds a different object that isSamePlaylist matches, it finds the
		// service's current track in the loaded playlist. It trusts the service index if that
		// index's item is the current item; otherwise it searches by item, then by URI. It then
		// copies the playback state and hands the loaded playlist over. A non-matching service
		// playlist returns without any handover. For example, service index 4 with the current
		// item at loaded index 2 sets index 2.
		if (audioService != null && loadedPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					if (servicePlaylistIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							servicePlaylistIndex = loadedPlaylist.indexOf(currentItem);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
						loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, final Intent intent) {
	        final String action = intent.getAction();
	        if (!"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action);
	        }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(final Context context, final Intent intent) {
 		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates
	 * controls per state and then repaints the rows; POSITION_CHANGED moves the seek bar;
	 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title. TRACK_CHANGED
	 * matches no branch.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();

			if(!(isPlaylistPlaying())) {
				return;
			}

			if("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {

				final String value = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name; valueOf throws for null or any
				// other string.
				switch(AudioService.PlaybackState.valueOf(value)) {

				case Preparing:

					if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
	 				setPlayPauseVisible(true);
					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);
	 				setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

	 				setCurrentTime("0:00");
					setPlayPauseVisible(false);
					stopBlinking();

					// After a stop, a real title is blanked, while the no_track placeholder is
					// left as it is.
					if(statusText != null &&
						!(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				case Playing:

					// A full refresh picks up the new duration and restarts the one-second
					// progress updater.
					refreshPlayerUi();
					setPlayPauseVisible(true);
					stopBlinking();
					break;
				case Paused:
	 				setPlayPauseVisible(false);

	                if (blinker != null) blinker.stop();
					break;
				default:
					break;
				}

				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
 			} else if("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
	 			if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition); 
					setCurrentTime(TimeFormat.format(seekPosition));
				}
	 		} else if("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String value = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A new text arriving while stopped blanks a
				// real title instead of showing it.
				if(value == null || value.length() == 0) {
					value = getString(R.string.no_track);
				} else if(audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!(statusText.equals(getString(R.string.no_track)))) {
					value = "";
				}
 				setTrackTitle(value);
	 		} else if(!"com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)
	 				&& "com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {

				String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
	 		}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the saved modes, sync it with the
	 * service and redisplay it; LOADED also saves it. NOT_LOADED starts an expansion, EXPANDED
	 * stops the spinner, and an ERROR status of ERROR_EXPANDING stops it as well.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// The service keeps the new playlist only if it had none or the same one
				boolean serviceInSync = true;
				// Evaluated against the old playlist before it is replaced. The service counts as
				// in sync when it has no playlist or one matching the old one. A null service
				// gives false, which keeps the later setPlaylist call from running on it.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceInSync = false;
				}

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode playlistMode = getPlaylistMode();
				final Playlist loadedPlaylist = Audio239646_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					updateShuffleButton(getPlaylistMode());
					updateRepeatButton(getRepeatMode());

					// Writes the freshly loaded playlist back through the manager, with the saved
					// modes applied.
					savePlaylist();

					if (serviceInSync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if("com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand then save. Loading will take place automatically when complete.
				expandPlaylist();
			} else if("com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean serviceInSync = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceInSync = false;
				}

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode playlistMode = getPlaylistMode();
				final Playlist loadedPlaylist = Audio239646_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					updateShuffleButton(getPlaylistMode());
					updateRepeatButton(getRepeatMode());

					if (serviceInSync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if(!"com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev16.greekaudiobible.Audio239646.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
				if(status != null) {

					// The STATUS extra must be a PlaylistStatus name; valueOf throws otherwise.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch(playlistStatus) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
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

	/**
	 * Walks the playlist in the background and reconciles the cache records with the files on
	 * storage. Records whose file is gone, or whose cache is disabled, lose their downloaded mark.
	 * Queued items are requested again when auto-download allows. Stale PLAYING or STREAMING marks
	 * become STOPPED, and the current item gets PLAYING, STREAMING or PAUSED. The activity field
	 * must be set before execute, as doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio239646 activity;

		/**
		 * Runs on the UI thread and repaints the rows only when something changed and the task was
		 * not cancelled.
		 */
		@Override protected final void onPostExecute(final Object result) {
			final Boolean needRefresh = (Boolean)result;
			if(!isCancelled() &&
				needRefresh &&
				activity.playlistView != null) {

				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override protected final Object doInBackground(final Object[] params) {

			final Playlist playlist = activity.playlist;
			boolean needRefresh = false;
			if (playlist != null && activity.audioCacheService != null) {
				final boolean useCache = CacheSettings.isCacheEnabled();
				final boolean allowQueueing = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null) {

					final boolean service =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service plays another playlist, a placeholder item is used, so no
					// row is taken as current.
					final AudioItem currentItem = service
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					final int tracks = activity.playlist.size();
					needRefresh = false;
					// Cancellation is checked before each track, so cancel(true) from onStop ends
					// the walk early.
					for(int index = 0; index < tracks && !(isCancelled()); index++) {
						final AudioItem audioItem = activity.playlist.getItem(index);
						if(audioItem != null) {

							final String uri = audioItem.uri;

							final boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if(activity.audioCacheService.isReady(uri)) {

								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded record whose file is missing, or whose caching is
								// disabled, is marked not downloaded. A record in state DOWNLOADED
								// without the downloaded mark is either promoted, when the file
								// exists, or reset to NONE.
								if(cacheItem.downloaded) {
									// handle if cached file deleted, but settings unchanged
									if(!(useCache && activity.cacheExists(cacheItem.fileName))) {
										activity.audioCacheService
												.setDownloaded(uri, false);
										needRefresh = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									// handle if cached file deleted, but database record remains
									if(useCache && activity.cacheExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService
											.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items are requested again only when auto-download is on
								// and the item has a source and is not a live stream.
								if(allowQueueing &&
									cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.hasSource() && !(audioItem.type.isLiveStream()))
										activity.audioCacheService.requestDownload(audioItem.uri);
								} else if((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!(service) || !(isCurrentItem))) {

									activity.audioCacheService
										.setStatus(uri, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}

							if(service && isCurrentItem) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A stopped current item is skipped, so it neither gets a
									// status nor forces a repaint.
									if(!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService
										.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								needRefresh = true;
							}
						}
					}
				} else {
					// Without a service, only the file reconciliation runs; no playback status is
					// written.
					final int tracks = activity.playlist.size();
					needRefresh = false;
					for(int index = 0; index < tracks && !(isCancelled()); index++) {
						final AudioItem audioItem = activity.playlist.getItem(index);
						if(audioItem != null) {

							final String uri = audioItem.uri;

							if(activity.audioCacheService.isReady(uri)) {

								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.downloaded) {
									// handle if cached file deleted, but settings unchanged
									if(useCache && activity.cacheExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									// handle if cached file deleted, but database record remains
									if(useCache && activity.cacheExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService
											.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needRefresh = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				final AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// The boxed flag is what onPostExecute reads.
			return new Boolean(needRefresh);
		}

		@Override protected final void onCancelled() {
		}
	}
}
