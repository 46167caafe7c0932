/*
 * Runs an audio playlist screen: it builds or loads the playlist, binds to AudioService for
 * playback and AudioCacheService for downloads, and mirrors their state in a RecyclerView list and
 * a bar of player controls. onCreate either builds the playlist directly from resource arrays or
 * asks Audio239630_PlaylistManager to load or expand it; that answer comes back to
 * PlaylistManagerReceiver, which replaces the activity's playlist and hands it to the service.
 * onStart binds both services and registers three local broadcast receivers, and onStop unbinds
 * and unregisters them. Commands reach the service as intents sent with startService, while state,
 * position and now-playing text come back as local broadcasts handled by AudioServiceReceiver.
 * Shuffle and repeat modes live in shared preferences and are copied into both the activity's and
 * the service's playlist, and the row context menu adds downloads, ringtone setting behind a
 * permission flow, and a track-info dialog fed by background loaders.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the player buttons and as both the row-click and the
 * context-menu listener of PlaylistAdapter, which is why refreshAdapter passes this three times.
 * Its state is spread over fields declared throughout the class: the playlist shown, references to
 * both bound services, the three receivers, and the track-info dialog fields near the end.
 */
public class Audio239630 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Managed-dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The track-info
	 * flow first shows the progress dialog (3), whose prepare step starts a loader; showTrackInfo
	 * later removes 3 and shows 2 with the result.
	 */
	private final static int DIALOG_TRACK_INFO_ID = 2;
	private final static int DIALOG_GETTING_TRACK_INFO_ID = 3;

	private static boolean sEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isActivityEnabled asks
	 * it with the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Background color of the inflated music controls; it changes only when applyColors receives a
	 * screen color other than -1.
	 */
	private int musicControlsColor;

	@Override
	protected final String getActivityType()
	{
		// The same "Audio" string is the category passed to Analytics throughout this class.
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio239630_activity_title);
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isActivityEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		// The layout must supply the music_controls ViewStub and the recycler view that onCreate
		// looks up and calls methods on.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// broadcastManager has to exist before onStart, which registers all three receivers
		// through it, and before onStop, which unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio239630_activity_title);
		// The controls are inflated from a stub. With View.NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout instead of taking one from the stub; applyColors
		// later looks the controls up by R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// playButton and pauseButton are cached in fields because updatePlayPause switches their
		// visibility on every state change; the other four buttons only need a listener, so they
		// stay local.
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
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// The rows are laid out vertically by a LinearLayoutManager kept in a field, which
		// savePlaylistState and refreshAdapter use to save and restore the first visible row.
		// setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
		// its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// trackInfoPending is true when, before recreation, the track-info dialog was open or a
		// track-info fetch was running. It decides the max age of the playlist load below: 0 when
		// true, otherwise 86400000 ms (24 hours).
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// These keys must match the ones written in onSaveInstanceState exactly; a key that is
			// absent yields null, false or the given default.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			// A saved trackInfoItem means a fetch was still running when the state was saved,
			// since showTrackInfo, the IOException path and the cancel listener clear it once the
			// fetch ends.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is put back into the title view and statusText. refreshPlayerUi
			// later replaces it only when statusText is null or the no-track text, or when
			// trackTitleView has been reset.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// These three flags carry the refresh-menu state across recreation, because the
			// manager may still be loading or expanding, and onCreate then skips recomputing them.
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// Extras are read only on a fresh start, so recreating after rotation does not replay
			// AutoPlayTrack. -1 means no track; a non-negative index is consumed, and reset to -1,
			// by onServiceConnected or refreshAdapter, whichever first has both a playlist and the
			// service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;
		// Three cases. If the manager is idle and the track list is expandable, the saved playlist
		// is requested and arrives later through PlaylistManagerReceiver. If idle and not
		// expandable, the playlist is built here from the resource arrays and shown at once. If
		// the manager is busy loading or expanding, nothing new is requested and the pending
		// broadcast delivers the result.
		if (!Audio239630_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239630_track_types,
					R.array.Audio239630_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a fresh start with no dialog gives loadPlaylist(86400000L); a rotation
				// while the track-info dialog is open gives loadPlaylist(0L). needRefreshAction
				// keeps the refresh item in the options menu.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// The expander gets the four resource arrays (files, titles, descriptions, types)
				// and the saved shuffle and repeat modes. Its id is the class name, so the
				// playlist built here carries the same id on every run.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio239630/playlist_351623_214224_239630";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio239630_track_files,
						R.array.Audio239630_track_titles,
						R.array.Audio239630_track_descriptions,
						R.array.Audio239630_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are recomputed here; after recreation they were already
			// restored from the bundle above. showRefreshProgress only records the request while
			// the menu does not exist yet, and onCreateOptionsMenu acts on it.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio239630_track_types, R.array.Audio239630_track_files);
			}
			if (Audio239630_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		// Hardware volume keys on this screen change the music stream even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// displayRotation keeps -1 unless a default display is found.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyColors to take the accent from the toolbar theme rather than from a given
		// color.
		applyColors(-1);
	}

	/**
	 * -1 is the no-color marker for both arguments: a screen color of -1 leaves the control
	 * background unchanged, and an accent of -1 is resolved from the theme. An opaque white, which
	 * is -1 as an ARGB int, therefore cannot be passed as either color.
	 */
	@Override
	protected final void applyColors(int screenColor, int accentColor)
	{
		if (screenColor != -1)
		{
			musicControlsColor = screenColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(musicControlsColor);
			}
		}
		applyColors(accentColor);
	}

	/**
	 * Starting tints. accentColor keeps this value if the toolbar_theme attribute resolves to 0
	 * when applyColors(-1) runs, and dimColor is then set equal to it.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;

	/**
	 * Resolves two tints and applies them: accentColor goes to play, pause, the title and both
	 * time texts, dimColor to the shuffle and repeat indicators. updateShuffleIcon and
	 * updateRepeatIcon recolor the indicators later by mode, choosing between these same two
	 * fields, so they read whatever values this method last stored.
	 */
	private void applyColors(int highlightColor)
	{
		if (highlightColor == -1)
		{
			int theme = ThemeUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);
			if (theme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			accentColor = highlightColor;
		}
		// dimColor falls back to the accent itself when no toolbar theme is set; with a theme,
		// getSecondaryColor derives it from the accent.
		dimColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		// onCreate cast these ids to ImageButton; ImageButton extends ImageView, so the ImageView
		// casts here reach the same views.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}

	private static String getEventCategory()
	{
		// Builds "audio_event" by lower-casing the activity type.
		return "Audio".toLowerCase() + "_event";
	}

	/** The activity's seek bar. */
	private SeekBar seekBar;

	/** The activity's total time TextView. */
	private TextView totalTimeView;

	/** The activity's current time TextView. */
	private TextView currentTimeView;

	/** The activity's track title TextView. */
	private TextView trackTitleView;

	/** The activity's pause button. */
	private ImageButton pauseButton;

	/** The activity's play button. */
	private ImageButton playButton;

	/** The group of items displayed in the current play list. */
	private Playlist playlist;

	/**
	 * Local broadcasts stay inside this app's process; the receivers below get the audio service,
	 * ringtone and playlist manager broadcasts through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it when
	 * null, onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	//fields to manage the UI while changing orientation
	private boolean retainingInstance;
	/**
	 * Set when showRefreshProgress is asked to show progress before the refresh menu item exists;
	 * onCreateOptionsMenu then shows it. Saved and restored across recreation.
	 */
	private boolean startProgressOnReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it becomes true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * Keys in the preferences file from getPrefs; the stored values are enum constant names such
	 * as "SHUFFLE" or "ALL_TRACKS".
	 */
	private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String REPEAT_MODE = "REPEAT_MODE";

	/** Whether to start playing the first track once the playlist is ready. */
	private boolean playFirstTrack;

	/** Track index used for the default share text. */
	int currentTrack = -1;

	/** The refresh action in the options menu. */
	private MenuItem refreshItem;

	/** RecyclerView for the playlist, each row is a single track. */
	protected RecyclerView recyclerView;

	/**
	 * RecyclerView.LayoutManager for the RecyclerView.
	 * The layout manager takes care of positioning items within the RecyclerView.
	 */
	protected LinearLayoutManager layoutManager;

	/** Callbacks to and from the AudioService, once bound to the service via the serviceConnection. */
	private AudioService audioService;

	/** Connection object to bind to the AudioService. */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Runs each time AudioService binds. It refreshes the player, restarts the blink when this
		// playlist is paused, then reconciles the two playlists: if the service already holds a
		// non-empty queue with the same contents, the activity adopts that queue object; if the
		// service has no queue or an empty one, it receives the activity's playlist. A service
		// holding a different non-empty playlist is left alone, so playback started elsewhere
		// continues until a track is played here.
		@Override
		public final void onServiceConnected(ComponentName classname, IBinder service)
		{
			// serviceRef.get() is not assumed to give a service, so every use below checks
			// audioService for null first.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			isSeekBarLogged();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist queue = audioService.getPlaylist();
				if (queue != null && queue.size() != 0)
				{
					//service already has a queue, so use that one
					// if the user's Playlist and the service's Playlist
					// have the same contents
					if (playlist.isSamePlaylist(queue))
					{
						// From here the activity and the service share one Playlist object, so a
						// current-index change made by either is seen by both; setShuffleMode
						// relies on this when it avoids shuffling the same object twice.
						playlist = queue;
						audioService.startPosition = 0;
						// isCacheLogged() returns false, so auto-play is switched off in both
						// branches.
						audioService.setAutoPlay(isCacheLogged());
						isCacheLogged();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(queue);
						}
					}
				}
				else
				{
					//service does not yet have the queue, so set it up
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(isCacheLogged());
				}
				isCacheLogged();
				// A pending AutoPlayTrack index wins over playFirstTrack; both are cleared so a
				// later reconnect does not start the track again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else
				{
					if (playFirstTrack)
					{
						playTrack(0);
						playFirstTrack = false;
					}
				}
			}
			// Icons are redrawn after the reconciliation because getShuffleMode and getRepeatMode
			// fall back to the playlist or the service when preferences are unavailable.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/** Indicates whether the serviceConnection is currently bound. */
	private boolean serviceBound = false;

	/** Indicates whether the serviceConnection is currently trying to bind. */
	private boolean bindRequested = false;

	/** True if the component has been identified as ringtone-worthy. */
	private boolean ringtoneEnabled = false;

	/** True if the component has been identified as notification-worthy. */
	private boolean notificationEnabled = false;

	/** True if the component has been identified as alarm-worthy. */
	private boolean alarmEnabled = false;

	/** True if the component has been identified as share-worthy. */
	private boolean shareEnabled = true;

	/** Whether the share action is shown in the action bar. */
	private boolean showShareAction = true;

	/** The type of player that will receive track playback requests. */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reads the player type, binds both services once per start, registers the three local
	 * receivers, then draws the player from whatever service reference is held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart(); //super.onStart() must ALWAYS be called
		//retrieve any user preferences
		playerType = PodcastPreferences.getPlayerType(this);
		//bind to the audio service
		if (!serviceBound && !bindRequested)
		{
			// bindRequested covers the gap between bindService and onServiceConnected; onStop
			// clears both flags.
			bindRequested = true; //avoid redundant bindService calls
			// The bind intent carries the START action and player type 0.
			Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound under the same guard as AudioService, and onStop unbinds
			// both together.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Register a receiver to receive broadcasts of interest
		if (audioServiceReceiver == null)
		{
			// Adding CATEGORY_DEFAULT lets broadcasts that carry that category match as well;
			// intents with no category match either way.
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
			audioServiceFilter
					.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter
					.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
			audioServiceFilter
					.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
			audioServiceFilter
					.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
			audioServiceFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceFilter);
			}
		}
		// Register a receiver to receive broadcasts of interest
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		// Register a receiver to receive broadcasts of interest
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter
					.addAction("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerFilter);
			}
		}
		// refreshPlayerUi also re-finds the seek bar, which onStop cleared.
		refreshPlayerUi();
	}

	/**
	 * Runs only when coming back from onStop. For an expandable playlist it acts on the manager's
	 * last status: EXPANDED starts a new expansion, SAVED reloads the saved playlist with a
	 * 24-hour max age, and any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio239630_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/** Controls the blinking effect of the current time TextView. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick flips the current-time view between shown and hidden. blinkOn starts false, so
		// the first tick hides it and the second shows it. INVISIBLE keeps the view's space, so
		// the row does not shift while blinking.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	//Whether the current time TextView blink timer is on.
	private boolean blinkOn = false;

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
	protected void onPause()
	{
		super.onPause();
		// savePlaylistState records the first fully visible row, play state and current index on
		// every pause, so refreshAdapter can scroll back even if the activity is later destroyed.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdHelper.loadAd(this, (LinearLayout) findViewById(
				R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		// Undoes onStart: saves an expandable playlist unless the manager is already saving or
		// expanding, cancels the cache sync task, unbinds both services and unregisters all three
		// receivers.
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio239630_PlaylistManager
					.isSavingOrExpanding(this))
			{
				savePlaylist(); //save playlist on exit
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested is included so a bind still waiting for onServiceConnected is also
		// released.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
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
		// With seekBar null, a pending progressUpdater run does not reschedule itself, which ends
		// the one-second loop; trackTitleView null makes setTrackTitle look the view up again next
		// time.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running track-info task with interruption and drops the item and the service
		// reference before super.onDestroy.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		stopBlink();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Writes the keys onCreate reads. GettingTrackInfo is written only while a fetch is
		// pending, which is how onCreate tells that one was running.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}
		outState.putString("LastBad7Html",
				lastInvalidHtml);
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The dialog's scroll offset is read only while it is shown; otherwise TrackInfoScrollY is
		// not written and onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null)
				{
					trackInfoScrollY = scrollview
							.getScrollY();
					outState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle",
				trackInfoTitle);
		outState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		outState.putString("TrackInfoArtist",
				trackInfoArtist);
		outState.putString("TrackInfoYear",
				trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	private void expandPlaylist()
	{
		// Asks the playlist manager to rebuild the playlist from the resource arrays. Unlike the
		// direct build in onCreate, the expander here gets no tracks: it only carries path, load
		// mode, modes and id, and the array ids travel as extras. The manager is told to save
		// after expanding, and its reply arrives as PLAYLIST_EXPANDED or ERROR in
		// PlaylistManagerReceiver, which hides the progress shown here.
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio239630_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio239630/playlist_351623_214224_239630";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The template is stored on the manager through a static setter before the EXPAND intent
		// is started.
		Audio239630_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio239630_track_files);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio239630_track_titles);
		intent.putExtra(
				"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio239630_track_descriptions);
		intent.putExtra(
				"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio239630_track_types);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239630_playlist.json");
		intent.putExtra(
				"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshProgress();
	}

	private void refreshAdapter()
	{
		// Creates the adapter on first use and swaps the playlist afterwards, scrolls to the row
		// saved by savePlaylistState (0 if none), then runs any pending auto-play. Auto-play
		// starts only if the service is stopped, or paused on a different playlist; for example,
		// with the service paused on this same playlist the request is dropped and the paused
		// track keeps its place. The pending index is cleared in both cases.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio239630));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is named after this activity class, unlike getPrefs, so the saved row
		// belongs to this screen only.
		SharedPreferences prefs = getPreferences(
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSame))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstTrack = false;
			}
			else
			{
				if (playFirstTrack)
				{
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isSame))
					{
						playTrack(0);
					}
					playFirstTrack = false;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int track)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (track < 0)
		{
			return;
		}
		// Pass the index of the selected item to the AudioService,
		// which will manage playing of tracks within its Playlist.
		playTrack(track);
		getEventCategory();
		getString(R.string.Audio239630_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239630");
	}

	private void playTrack(int track)
	{
		// Moves the activity's cursor to the track first, then acts only if the adapter has an
		// item there and the service reference exists; otherwise just the cursor moves. The
		// service gets the whole playlist with auto-play off and a PLAY intent naming the index.
		if (playlist != null)
		{
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track)
				: null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", track);
			startService(intent);
			// Clearing trackTitleView makes refreshPlayerUi ask the service for the now-playing
			// text instead of keeping the old title.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected refreshes the player when the binding completes.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A fixed file name rather than one per activity class; it holds the shuffle and repeat
		// modes.
		return getSharedPreferences(
				"com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Applies the mode to the service and to the activity playlist, updates the icon and
		// persists the constant name synchronously with commit. A null or empty message, as the
		// menu passes, shows no toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit(); //save preference
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Sets the mode on the activity's playlist and on the service's playlist, shuffling each
		// when the mode is SHUFFLE, then updates the icon, persists the mode and toasts.
		// SEQUENTIAL only changes the field; no reordering call is made here.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist oldPlaylist = null;
		if (audioService != null)
		{
			oldPlaylist = audioService.getPlaylist();
		}
		if (oldPlaylist != null)
		{
			oldPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When both fields hold the same Playlist object, as after onServiceConnected
				// adopts the service's queue, equals holds and the list is shuffled only once. A
				// null activity playlist means the service's list is always shuffled.
				boolean needsShuffle = playlist != null
						? !oldPlaylist.equals(playlist) : true;
				if (needsShuffle)
				{
					oldPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit(); //save preference
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Enum.valueOf never returns null and throws on an unknown name, so mode is null only when
		// getPrefs() returns null; only then do the playlist, the service and finally OFF serve as
		// fallbacks. getShuffleMode follows the same rule with SEQUENTIAL.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode
					.valueOf(prefs.getString(REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs
					.getString(PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistState()
	{
		// Stores the first fully visible row (0 when none is fully visible, for example in an
		// empty list), plus the playlist's playback state name and current index. Nothing is
		// written if the layout manager is missing.
		if (layoutManager != null)
		{
			int index = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(
					Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the menu, pins share as an action when showShareAction, and keeps the refresh
		// item only for expandable playlists. refreshItem is kept so showRefreshProgress and
		// hideRefreshProgress can expand or collapse its action view, and a progress request
		// recorded before the menu existed is honoured here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//Display the audio shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleSubMenu
						.findItem(shuffleId);
				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}
		//Display the audio repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				MenuItem repeatModeItem = repeatSubMenu.findItem(repeatId);
				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// result true marks the item as handled here; otherwise it goes on to super. The shuffle
		// cases leave result false, and the repeat cases set it only when a playlist exists.
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.refresh:
			{
				// The scroll row is saved before the refresh so refreshAdapter can scroll the
				// rebuilt list back to it.
				savePlaylistState();
				expandPlaylist();
				getEventCategory();
				getString(R.string.Audio239630_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239630");
				Analytics.logAction("Audio", "Refresh", null);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.share:
			{
				// The message comes from the service's now-playing text, plus the item's uri for
				// remote items; failing that, from describeItem on the playlist's current item;
				// and as a last resort from TrackNames.getName with currentTrack.
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// A title equal to the no_track text is treated as no title.
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = describeItem(playlist.getCurrentItem());
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to,
							TrackNames.getName(this, currentTrack));
				}
				//Share the message.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.stop:
			{
				// Like the other commands, stop goes through startService with the service's own
				// action and class rather than a direct method call.
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				result = true;
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both the service and a playlist exist and the service's playlist has the
		// same contents; the controls, the seek bar and AudioServiceReceiver all use this as their
		// gate.
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				result = true;
			}
		}
		return result;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		// Each added item encodes the action as its group id and the row position as its item id,
		// which onContextItemSelected decodes. For example, with ringtones enabled, row 5 gets an
		// item with group 1 and id 5. With the field values as initialised in this class, only
		// track info (when the item exists) and share are offered; a ringtone entry also needs
		// hasTelephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				contextMenu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				contextMenu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				contextMenu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The ringtone request waiting on permissions: the type (1 ringtone, 2 notification, 3 alarm)
	 * and the row. -1 means nothing is pending; the dialogs, the system prompt and the settings
	 * screen reset both on every outcome.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Decodes the menu item: the item id is the track row and the group id the action. Item id
		// -1 and unknown groups go to super.
		int track = item.getItemId();
		if (track == -1)
		{
			return super.onContextItemSelected(item);
		}
		boolean requestProcessed = true;
		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Sound types need write-settings access first, then storage permission;
			// requestWriteSettingsPermission returns to requestRingtonePermission through
			// onActivityResult.
			case 1: //ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, track);
					}
					else
					{
						requestWriteSettingsPermission(1, track);
					}
				}
				break;
			case 2: //notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, track);
					}
					else
					{
						requestWriteSettingsPermission(2, track);
					}
				}
				break;
			case 3: //alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, track);
					}
					else
					{
						requestWriteSettingsPermission(3, track);
					}
				}
				break;
			case 4: //share
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null)
						{
							String message = describeItem(audioItem);
							if (message.length() == 0)
							{
								message = getString(
										R.string.listening_to,
										TrackNames.getName(this, currentTrack));
							}
							//Share the message.
							shareIntent = new Intent(
									Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent
									.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			// Only stores the item and shows the progress dialog; onPrepareDialog picks the loader
			// and starts it.
			case 6: //track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				break;
			// Builds a PendingIntent that plays the track on AudioService once the download ends,
			// with a nested PendingIntent that reloads this playlist from its JSON file. Each
			// PendingIntent gets a fresh IdGenerator request code: with flags 0, a PendingIntent
			// that matches an existing one in action, component and request code reuses the old
			// one with its old extras, so a fixed code could replay an earlier track index.
			case 11: //download, then play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.type.isLiveStream())
					{
						int requestIntentId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
								null, this,
								AudioService.class);
						playIntent.putExtra(
								"com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
								track);
						playIntent.putExtra(
								"com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE",
								0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra(
									"com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra(
								"com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio239630_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra(
									"com.dalvitix.dev16.greekaudiobible.extra.TITLE",
									title);
						}
						Intent loadPlaylistIntent = Audio239630_PlaylistManager
								.createLoadIntent(this,
										"Audio239630_playlist.json");
						playIntent.putExtra(
								"com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										loadPlaylistIntent, 0));
						PendingIntent playIntentPending = PendingIntent
								.getService(this,
										requestIntentId,
										playIntent, 0);
						if (playIntentPending != null)
						{
							// A bound cache service gets the download directly; otherwise a
							// DOWNLOAD intent with the same uri, auto-play flag and PendingIntent
							// starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri,
										false,
										true,
										playIntentPending);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra(
										"com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
										playIntentPending);
								startService(
										downloadIntent);
							}
							getEventCategory();
							getString(R.string.Audio239630_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239630");
						}
						else
						{
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: //download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.type.isLiveStream())
					{
						// Same bound-or-intent choice as above, but with auto-play off and no
						// PendingIntent.
						if (audioCacheService != null)
						{
							audioCacheService.requestDownload(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent(
									"com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY",
									false);
							startService(
									downloadIntent);
						}
					}
				}
				break;
			case 13: //cancel download
				// Unlike download and delete, cancel has no intent fallback and does nothing while
				// the cache service is unbound.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						audioCacheService
								.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: //play
			{
				playTrack(track);
				getEventCategory();
				getString(R.string.Audio239630_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239630");
				break;
			}
			case 15: //play
			{
				playTrack(track);
				getEventCategory();
				getString(R.string.Audio239630_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239630");
				break;
			}
			case 16: //pause
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; on any other row they do nothing.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(track))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			case 17: //stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(track))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			case 18: //restart from the beginning
				// On the row now loaded in the service, the player seeks to 0 and the stored
				// progress is reset; on any other row only the cache's stored progress is reset,
				// and only if the cache service is bound. The list redraws when either happened.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(track))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(track), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(track), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: //delete download
				// Deletes the cached file directly when the cache is bound, otherwise through a
				// DELETE intent naming the uri.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService
									.deleteFile(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(
									"com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return requestProcessed;
	}

	private void requestRingtonePermission(int ringtoneType,
										   int trackIndex)
	{
		//store the options in case we have to ask for the permission and the caller exits
		pendingType = ringtoneType;
		pendingTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingTrack = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										//show the permission request
										ActivityCompat.requestPermissions(
												Audio239630.this, new String[]
														{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										return;
									default:
										pendingType = -1;
										pendingTrack = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								pendingType = -1;
								pendingTrack = -1;
							}
						});
				return;
			}
			// No explanation needed, just ask for the permission.
			ActivityCompat.requestPermissions(this, new String[]
					{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			return;
		}
		switch (ringtoneType)
		{
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by which; the cancel
		// listener covers a dialog dismissed without a button, such as by the back key.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Result for permissions requests.
	 *
	 * @param requestCode  The request code passed in to requestPermissions().
	 * @param permissions  The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the ringtone types used in requestRingtonePermission. The
		// pending values are cleared after any result, including codes handed to super.
		switch (requestCode)
		{
			case 1:
			{
				//If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				//If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				//If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		//store the options in case we have to ask the user for the permission and the caller exits
		pendingType = ringtoneType;
		pendingTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrack = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
							{
								//show the write settings permissions UI
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
								startActivityForResult(intent, 50);
								return;
							}
							default:
								pendingType = -1;
								pendingTrack = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingType = -1;
						pendingTrack = -1;
					}
				});
	}

	private boolean canWriteSettings()
	{
		boolean result = false;

		// Before Android M writing system settings needs no runtime grant, so the result is true;
		// from M on it follows Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this))
			{
				result = true;
			}
		}
		else
		{
			result = true;
		}
		return result;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Receives a loader's result and posts the dialog work through handler. Task and item are
		// cleared first, so a state save from now on no longer records a pending fetch.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					String endline = System.getProperty("line.separator");
					String strTitle;
					// ShoutcastInfo.empty() is a shared marker instance, so it is compared by
					// identity.
					if (info != null && info != ShoutcastInfo.empty())
					{
						// Example: title "T" with song title "S" gives "T", two line separators,
						// then "S"; an empty song title leaves just "T".
						if (info.getSongTitle().length() > 0)
						{
							strTitle = item.title + endline
									+ endline + info.getSongTitle();
						}
						else
						{
							strTitle = item.title;
						}
						// Five lines: online or offline (status 0 means offline), current and
						// unique listeners, peak, maximum and bitrate, joined by the platform line
						// separator.
						trackInfoShoutcast = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + endline
								+ getString(
								R.string.metadata_current_listeners,
								Integer.valueOf(info.currentListeners),
								Integer.valueOf(info.uniqueListeners)) + endline
								+ getString(
								R.string.metadata_peak_listeners,
								Integer.valueOf(info.peakListeners)) + endline
								+ getString(
								R.string.metadata_max_listeners,
								Integer.valueOf(info.maxListeners)) + endline
								+ getString(
								R.string.metadata_bitrate,
								Integer.valueOf(info.bitrate));
					}
					else
					{
						strTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared for every result shown here, so
					// onPrepareDialog hides those sections for it.
					trackInfoTitle = strTitle;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					// The uri is compared with lastInvalidHtml only to pick the analytics label.
					if (isNewHtml(item.uri))
					{
						Analytics.logAction("Audio",
								"Show Track Info", "Valid 7.html");
					}
					else
					{
						Analytics.logAction("Audio",
								"Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private boolean isNewHtml(String htmlUrl)
	{
		// False for a null url or one equal to lastInvalidHtml. onPrepareDialog uses it to skip
		// the metadata download for a live stream whose url equals that value, showing the dialog
		// with empty info at once.
		return htmlUrl != null && !htmlUrl.equals(lastInvalidHtml);
	}

	/**
	 * Set each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll view.
	 */
	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 3 is an indeterminate progress dialog; cancelling it while a task exists stops
		// that task with interruption and removes the dialog, so the next showDialog creates a
		// fresh one. Dialog 2 wraps the inflated track-info view; OK and cancel both clear
		// showingTrackInfo, so a later state save records it as closed.
		Dialog result = null;
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO_ID:
			{
				ProgressDialog gettingTrackInfo = new ProgressDialog(this);
				result = gettingTrackInfo;
				gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfo.setIndeterminate(true);
				gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO_ID:
			{
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
						this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						});
				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				result = builder.create();
				break;
			}
			default:
			{
				result = super.onCreateDialog(id);
			}
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Starts the track-info load when dialog 3 is shown and fills the views of dialog 2. The
		// loader depends on the item: a live stream with a new url gets a MetadataTask, a live
		// stream whose url equals lastInvalidHtml is shown at once with ShoutcastInfo.empty(), an
		// asset gets an AssetInfoTask and anything else a FileInfoLoader. Each task gets a
		// listener built from this activity and the item.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO_ID:
			{
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							trackInfoItem = item;
							MetadataTask.LoadListener shoutcastListener = new Audio239630_DownloadTrackInfoListener(this, item);
							MetadataTask shoutcastTask = new MetadataTask(
									shoutcastListener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(item.uri);
							return;
						}
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}
					trackInfoItem = item;
					MetadataListener trackListener = new Audio239630_MetadataTrackInfoListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(
								trackListener);
						trackInfoTask = assetTask;
						try
						{
							String fromUri = item.uri;
							// Asset paths are relative to the playlist folder when it is set:
							// folder "tracks" with uri "a.mp3" opens "tracks/a.mp3"; a null or
							// empty folder opens "a.mp3".
							String playlistFolder = playlist != null ? playlist.folder : null;
							String assetFilename = playlistFolder != null
									&& !"".equals(playlistFolder)
									? playlistFolder + "/" + fromUri : fromUri;
							AssetFileDescriptor afd = getAssets().openFd(
									assetFilename);
							assetTask.execute(afd);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and an
							// error runnable is posted instead of a result.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio239630_TrackInfoErrorRunnable(this, item));
							}
						}
						return;
					}
					FileInfoLoader fileInfoTask = new FileInfoLoader(
							trackListener);
					trackInfoTask = fileInfoTask;
					fileInfoTask
							.execute(item.uri);
					return;
				}
				// Reached when no item is pending, for example when the dialog is shown again
				// without a track chosen. The dialog is closed and a toast says the track info
				// could not be had.
				if (handler != null)
				{
					handler.post(new Audio239630_UnableToGetInfoRunnable(this));
				}
				Analytics.logAction("Audio",
						"Show Track Info", "Error (AudioItem null)");
				break;
			}
			case DIALOG_TRACK_INFO_ID:
			{
				// Each optional section (artist, album, year, the ShoutcastInfo text, description)
				// has a heading, a line view and a text; all three are shown when the string is
				// non-empty and set to GONE otherwise, so an empty section leaves no gap. Only the
				// title falls back to a placeholder, track_has_no_title.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleText = (TextView) trackInfoView
								.findViewById(R.id.title_text);
						if (titleText != null)
						{
							if (trackInfoTitle != null
									&& trackInfoTitle.length() > 0)
							{
								titleText.setText(trackInfoTitle);
							}
							else
							{
								titleText
										.setText(getString(R.string.track_has_no_title));
							}
						}
						View artistHeading = trackInfoView
								.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView
								.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView
								.findViewById(R.id.artist_text);
						if (trackInfoArtist != null
								&& trackInfoArtist.length() > 0)
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null)
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView
								.findViewById(R.id.album_heading);
						View albumLine = trackInfoView
								.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView
								.findViewById(R.id.album_text);
						if (trackInfoAlbum != null
								&& trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null)
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView
								.findViewById(R.id.year_heading);
						View yearLine = trackInfoView
								.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView
								.findViewById(R.id.year_text);
						if (trackInfoYear != null
								&& trackInfoYear.length() > 0)
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null)
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView
								.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView
								.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView
								.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null
								&& trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null)
							{
								shoutcastText
										.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = trackInfoView
								.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView
								.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView
								.findViewById(R.id.description_text);
						if (trackInfoDescription != null
								&& trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null)
							{
								descriptionText
										.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// The saved scroll offset is restored only when a description
								// exists, since the scroll view is looked up inside this branch.
								final ScrollView scrollView = (ScrollView) trackInfoView
										.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									//restore the saved scroll position once laid out
									scrollView.post(new Runnable()
									{
										@Override
										public final void run()
										{
											scrollView.scrollTo(0,
													trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null)
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// The result code is not used; access is checked again directly. With access and a pending
		// request the flow continues to the storage permission step, otherwise the pending request
		// is dropped.
		if (requestCode == 50)
		{
			boolean canWrite = canWriteSettings();
			if (canWrite)
			{
				if (pendingType != -1 && pendingTrack != -1)
				{
					requestRingtonePermission(pendingType, pendingTrack);
				}
			}
			else
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony, so only a device reporting
		// PHONE_TYPE_NONE is treated as having no phone.
		if (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			//this device is probably capable of making phone calls
			return true;
		}
		//this device does not have a telephony device at all (e. g. a tablet)
		return false;
	}

	private void setRingtone(int index, int ringtoneType)
	{
		//Check that the external storage is available
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			//See if we can get access to the playlist.
			if (playlist != null)
			{
				//See if we can get access to the selected track
				AudioItem audioItem = playlist.isValidIndex(index)
						? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are set on any device; only a ringtone needs
					// telephony, and without it the wifi-only toast is shown.
					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						//Start SetRingtoneService with our custom action.
						Intent ringtoneIntent = new Intent(this,
								SetRingtoneService.class);
						ringtoneIntent
								.putExtra(
										"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM",
										audioItem);
						ringtoneIntent
								.putExtra(
										"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);
						ringtoneIntent
								.putExtra(
										"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE",
										ringtoneType);
						startService(ringtoneIntent);
					}
					else
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheLogged();
		}
	}

	private String getTypeName(int ringtoneType)
	{
		// Names the sound type for toast text; any value other than the three RingtoneManager
		// types throws IllegalArgumentException, and every caller in this class passes one of
		// those three.
		String result = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return result;
	}

	private String describeItem(AudioItem item)
	{
		// Builds "title (artist, album, year)" from the parts that are non-empty, appends the uri
		// for remote items, and wraps the result in the listening_to text. Examples: artist "X"
		// and year "Y" give "Title (X, Y)"; album "Z" alone gives "Title (Z)"; no extras give
		// "Title". With no title the bare uri is used, and with neither the details are empty.
		String details = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null
						&& artist.length() > 0;
				boolean hasAlbum = album != null
						&& album.length() > 0;
				boolean hasYear = year != null
						&& year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				details = title;
				boolean streamable = item.isRemote();
				if (streamable)
				{
					if (details.length() > 0)
					{
						details += " ";
					}
					details += item.uri;
				}
			}
			else
			{
				String from = item.uri;
				if (from != null && from.length() > 0)
				{
					details = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, details);
	}

	/**
	 * One Toast is created lazily and reused for every mode message.
	 */
	private Toast toast = null;

	@Override
	public void onClick(View view)
	{
		// Handles the player buttons. Play hands the playlist to the service and plays its current
		// index (0 without a playlist); pause and stop just send the service action. Previous and
		// next go to the service only when it holds this playlist; otherwise they move the
		// activity's cursor and redraw the list without starting playback. Shuffle toggles between
		// SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
		// each with a toast.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					//Pass the index of the selected item to the AudioService, which will
					//manage playing of tracks within its Playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// getCurrentIndex can be -1 when no track is selected, and that value is sent
					// unchanged.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventCategory();
					getString(R.string.Audio239630_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239630");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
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

	private void showRefreshProgress()
	{
		// If the menu exists the refresh item's action view is expanded at once; otherwise the
		// request is stored and onCreateOptionsMenu expands it.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressOnReady = false;
		}
		else
		{
			startProgressOnReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		// Collapses the action view if present and always drops a stored request.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressOnReady = false;
	}

	private void refreshPlayerUi()
	{
		// Re-finds the seek bar each time, since onStop clears it. When the service is missing or
		// holds another playlist, everything is reset to the idle state and the list redrawn.
		// Otherwise the bar takes the duration as its max, position and total time are set (-1
		// meaning unknown shows 0:00), progressUpdater is scheduled while playing, and a seek
		// listener is attached.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else
			{
				seekBar.setEnabled(true);
				boolean active = audioService.hasTrack();
				if (active)
				{
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when the view was
					// reset, nothing is stored, or the stored text is the no-track placeholder; a
					// title restored in onCreate is otherwise kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						String track = audioService.getNowPlayingText();
						setTrackTitle(track);
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						String currentTime = TimeFormat.format(position);
						setCurrentTime(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						String totalTime = TimeFormat.format(duration);
						setTotalTime(totalTime);
					}
					else
					{
						setTotalTime("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				//Add Touch Listener to the SeekBar
				// to control the display while scrolling.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					// Only user drags seek; progress set from code, as by progressUpdater, reports
					// fromUser false and is ignored here. The time text follows the drag even when
					// another playlist is playing, but the service seeks only for this one.
					@Override
					public final void onProgressChanged(SeekBar sb, int progress,
												  boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				//Update the play/pause buttons
				boolean playing = audioService != null
						&& audioService.isPlaying();
				updatePlayPause(playing);
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing and the seek bar exists;
	 * either condition failing ends the loop until refreshPlayerUi schedules it again. A position
	 * of -1 is passed to setProgress, which clamps it to the bar's minimum, and the time shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				isSeekBarLogged();
			}
		}
	};

	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load the playlist from its JSON file, passing the max age in
		// milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
		// latter makes the receiver expand from resources instead.
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.action.LOAD",
				null, this, Audio239630_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239630_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.action.SAVE",
				null, this, Audio239630_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239630_playlist.json");
		// The playlist goes to the manager through the static setter rather than as an extra, and
		// is stored before the SAVE intent is started.
		Audio239630_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the pause button while this playlist is playing, otherwise the play button.
	 *
	 * @param playing true if the audio service is playing.
	 */
	private void updatePlayPause(boolean playing)
	{
		// The pause button needs both a playing service and this playlist in it, so while another
		// playlist plays this screen shows play. Of the two buttons found, one ends up visible and
		// the other GONE.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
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
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any
		// other mode reset the shuffle drawable and use the dim tint.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// OFF shows the plain repeat drawable dimmed, ONE_TRACK the repeat-one drawable in the
		// accent color, and ALL_TRACKS the plain drawable in the accent color, so ALL_TRACKS
		// differs from OFF only by tint.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeUtils.resolveColor(this,
							R.attr.colorPrimary);
					indicator.setColorFilter(primaryColor);
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message)
	{
		// A null or empty message is ignored. The Toast is created with empty text on first use
		// and then reused through setText.
		if (message != null && message.length() > 0)
		{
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

	/**
	 * The time view showing the total time of the current track.
	 *
	 * @param time the Total time of the currently playing track
	 */
	private void setTotalTime(String time)
	{
		// The view is looked up once and cached; unlike trackTitleView, nothing in this class
		// resets it.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * The time view showing the current track position.
	 *
	 * @param time the current playback position of the track
	 */
	private void setCurrentTime(String time)
	{
		// Cached like the total-time view; stopBlink needs it set before it can stop the timer.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
	 * recreation and compared with the no_track text to tell a real title from the placeholder.
	 */
	private String statusText;

	/**
	 * The track title view for the current playing track.
	 *
	 * @param title the Track title of the current playing track
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/** Stops the blink timer and leaves the current time view visible. */
	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			// The timer is stopped only once currentTimeView has been looked up, and the view is
			// then forced visible so blinking never ends in the hidden phase.
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Starts blinking the current time view. */
	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// True only when the cache service is bound, the name is non-empty and a file exists at
		// the path the service gives for it; CacheSyncTask uses it to confirm downloads.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	private static String formatTime(int position)
	{
		return TimeFormat.format(position);
	}

	private void resetSeekBar()
	{
		// Looks the seek bar up again if onStop cleared it, then zeros position and time text.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/** Hands the loaded playlist to the audio service, keeping its current track. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds a queue that is not the activity's current object, the new
		// playlist is handed over only if it has the same contents, and it takes over the
		// service's current track. The index is the queue's own unless that is -1 or no longer
		// matches the service's current item; then the item is searched in the new list, first as
		// an item, then by uri. Example: queue index -1 while the service plays an item sitting at
		// 7 in the reloaded list sets the new index to 7. If the queue equals the old playlist,
		// only the playback state is copied.
		if (audioService != null && newPlaylist != null)
		{
			Playlist queue = audioService.getPlaylist();
			if (queue != null)
			{
				Playlist.checkState();
				if (!queue.equals(playlist))
				{
					if (!queue.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = queue.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(queue.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons()
	{
		// Redraws both mode icons from the current modes.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private static boolean isRefreshLogged()
	{
		return true;
	}

	private static boolean isSeekBarLogged()
	{
		return false;
	}

	private static boolean isNowPlayingLogged()
	{
		return true;
	}

	private static boolean isCacheLogged()
	{
		// Always false; onServiceConnected passes it to setAutoPlay.
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Top level Receiver to receive AudioService broadcast intents.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//Extract data from the intent
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return; //ignore other playlist is playing
			}
			if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				//Extract data from the Intent extras.
				String data = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for
				// any other value, including null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(data);
				switch (state)
				{
					// Stopped clears the title to an empty string unless it already shows the
					// no-track text.
					case Stopped:
						resetSeekBar();
						updatePlayPause(false);
						stopBlink();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Preparing already counts as playing for the buttons, takes the title from
					// the service and zeros the progress.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPause(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Playing runs the full refresh, which also sets the duration and starts
					// progressUpdater.
					case Playing:
						isRefreshLogged();
						refreshPlayerUi();
						updatePlayPause(true);
						stopBlink();
						break;
					// Paused blinks the current time instead of hiding it.
					case Paused:
						updatePlayPause(false);
						startBlink();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until refreshPlayerUi has found the seek bar.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
				else
				{
					isSeekBarLogged();
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingLogged();
				String track = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. Non-empty text arriving after a
				// stop is blanked while a real title is shown: for example, stopped with
				// statusText "Song" turns any new text into "".
				if (track == null || track.length() == 0)
				{
					track = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						track = "";
					}
				}
				setTrackTitle(track);
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action))
			{
				//Extract data from the Intent extras.
				String message = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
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
	 * Receives broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//Extract data from the Intent.
			String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Worked out against the old playlist before it is replaced: true when the service
				// holds a queue with the same contents, and also when it holds no queue at all;
				// false when the service is unbound.
				boolean serviceHasPlaylist = (audioService != null);
				if (serviceHasPlaylist)
				{
					Playlist queue = audioService.getPlaylist();
					if (queue != null)
					{
						serviceHasPlaylist = queue.isSamePlaylist(playlist);
					}
				}
				// The modes are read before the swap, because the loaded playlist carries its own
				// modes and they are overwritten with these.
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist thisPlaylist = Audio239630_PlaylistManager
						.getCurrentPlaylist();
				if (thisPlaylist != null)
				{
					playlist = thisPlaylist; //set the Activity playlist
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					savePlaylist();
					if (serviceHasPlaylist)
					{
						// When the service held this playlist, it gets the new object again after
						// syncServicePlaylist, with start position 0.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isRefreshLogged();
					refreshPlayerUi();
					isSeekBarLogged();
					// Restarts the blink for a paused track, as onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
					isCacheLogged();
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				//no Playlist was loaded, so try to expand the default
				expandPlaylist();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean serviceHasPlaylist = (audioService != null);
				if (serviceHasPlaylist)
				{
					Playlist queue = audioService.getPlaylist();
					if (queue != null)
					{
						serviceHasPlaylist = queue.isSamePlaylist(playlist);
					}
				}
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist thisPlaylist = Audio239630_PlaylistManager
						.getCurrentPlaylist();
				if (thisPlaylist != null)
				{
					playlist = thisPlaylist; //set the Activity playlist
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (serviceHasPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheLogged();
				}
				// Progress is hidden whether or not the manager returned a playlist.
				hideRefreshProgress();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
				//No action required.
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio239630.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent
						.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws
					// for other names.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		} //PlaylistManagerReceiver
	}
	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * onPrepareDialog post dialog work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reconciles the cache service's records with the files on disk and with the service's
	 * playback, row by row, off the main thread, then redraws the list if anything changed.
	 * activity must be set before execute, since doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio239630 activity;

		@Override
		protected final Object doInBackground(Object[] nothing)
		{
			boolean needListViewRefresh = false;
			Playlist syncPlaylist = activity.playlist;
			if (syncPlaylist != null
					&& activity.audioCacheService != null)
			{
				final boolean CACHING_ENABLED = CacheSettings
						.isCacheEnabled();
				final boolean AUTO_DOWNLOAD = CacheSettings
						.isAutoDownloadEnabled();
				// With the audio service present each row is checked twice: first its cached
				// download state against the file, then, if it is the item now playing in this
				// playlist, its status is set to STREAMING, PLAYING or PAUSED.
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist a placeholder from AudioItem.empty() is used, and a row
					// is treated as now playing only when playingThisPlaylist also holds.
					AudioItem nowPlayingItem = playingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem
							.empty();
					int trackCount = activity.playlist.size();
					needListViewRefresh = false;
					for (int index = 0; index < trackCount
							&& !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist
								.getItem(index);
						if (audioItem != null)
						{
							String from = audioItem.uri;
							boolean isPlaying = audioItem
									.isSameAs(nowPlayingItem);
							if (activity.audioCacheService
									.isReady(from))
							{
								CacheItem cacheItem = activity.audioCacheService
										.getItem(from);
								// A record marked downloaded whose file is gone, or with caching
								// disabled, is unmarked.
								if (cacheItem.downloaded)
								{
									boolean downloadCopyReady = CACHING_ENABLED
											&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (!downloadCopyReady)
									{
										activity.audioCacheService
												.setDownloaded(from, false);
										needListViewRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the flag is settled either way:
									// the flag is set if the file exists, otherwise the state goes
									// back to NONE.
									boolean downloadCopyReady = CACHING_ENABLED
											&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (downloadCopyReady)
									{
										activity.audioCacheService
												.setDownloaded(from, true);
									}
									else
									{
										activity.audioCacheService.setStatus(from,
												CacheItem.CacheState.NONE);
									}
									needListViewRefresh = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, a queued remote non-live track is
								// requested; a row still marked PLAYING or STREAMING that is not
								// the current item of this playlist becomes STOPPED.
								if (AUTO_DOWNLOAD
										&& status == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isRemote()
											&& !audioItem.type.isLiveStream())
									{
										activity.audioCacheService
												.requestDownload(audioItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist
										|| !isPlaying))
								{
									activity.audioCacheService.setStatus(
											from, CacheItem.CacheState.STOPPED);
									needListViewRefresh = true;
								}
							}
							if (playingThisPlaylist && isPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService
												.setStatus(from,
												CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService
												.setStatus(from, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									// Neither playing nor paused, for example stopped, leaves the
									// row as it is and does not count as a change.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.audioCacheService
											.setStatus(from, CacheItem.CacheState.PAUSED);
								}
								needListViewRefresh = true;
							}
						}
					}
				}
				else
				{
					//Only update the download status.
					int trackCount = activity.playlist.size();
					// Without the audio service only the downloaded flags are reconciled, by the
					// same rules as above; rows whose record is consistent are skipped with
					// continue and do not trigger a redraw.
					needListViewRefresh = false;
					for (int index = 0; index < trackCount
							&& !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist
								.getItem(index);
						if (audioItem != null)
						{
							String from = audioItem.uri;
							if (activity.audioCacheService
									.isReady(from))
							{
								CacheItem cacheItem = activity.audioCacheService
										.getItem(from);
								if (cacheItem.downloaded)
								{
									boolean downloadCopyReady = CACHING_ENABLED
											&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (downloadCopyReady)
									{
										continue;
									}
									activity.audioCacheService
											.setDownloaded(from, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									boolean downloadCopyReady = CACHING_ENABLED
											&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (downloadCopyReady)
									{
										activity.audioCacheService
												.setDownloaded(from, true);
									}
									else
									{
										activity.audioCacheService.setStatus(from,
												CacheItem.CacheState.NONE);
									}
								}
								needListViewRefresh = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
			}
			return new Boolean(needListViewRefresh);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// onPostExecute runs on the main thread; the redraw is skipped after cancellation or
			// when nothing changed.
			Boolean needListViewRefresh = (Boolean) result;
			if (!isCancelled() && needListViewRefresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * onStop cancels it with interruption and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Text shown in the track-info dialog. These fields are package-private, so other classes in
	 * this package can reach them; onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null only between choosing Track info and the result,
	 * the error or the cancel.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running loader, cancelled from the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml; volatile, so a value written on another thread is seen by the main
	 * thread.
	 */
	volatile String lastInvalidHtml;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; decides whether
	 * onPrepareDialog fills the dialog and whether the scroll offset is saved.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the dialog's description, restored by a posted runnable after layout.
	 */
	int trackInfoScrollY;

	/** Connection object to bind to the AudioCacheService. */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName classname, IBinder service)
		{
			// The shared cache file is selected before this screen's own cache file is passed to
			// loadAndMerge.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Audio239630_cache.dat");
			}
			isCacheLogged();
		}

		@Override
		public final void onServiceDisconnected(ComponentName classname)
		{
			// audioCacheService keeps its last reference after a disconnect; only the bound flag
			// and cacheStatusListener are cleared.
			cacheBound = false;
			cacheStatusListener = null;
			isCacheLogged();
		}
	};

	private boolean cacheBound;
	private TrackInfoTask cacheStatusListener;
	/**
	 * Non-null once the cache service has connected; every direct call checks it, and several
	 * actions fall back to starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private int displayRotation = -1;
	/**
	 * -1 means no pending track; set from the AutoPlayTrack extra on a fresh start.
	 */
	private int autoPlayTrack = -1;
}
