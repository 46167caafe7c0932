/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with cached-download state kept by a bound AudioCacheService. Fixed playlists are
 * built directly from four parallel resource arrays. Expandable ones go through the
 * Audio239656_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, hands to the audio service and shows. onStart
 * binds both services and registers three receivers, and onStop undoes all of that, so service and
 * receiver references are only live between those two calls. The transport bar (play, pause,
 * previous, next, shuffle, repeat, seek bar, times and title) is kept current by service
 * broadcasts and a one-second polling runnable. List context menus open a track-info dialog, set a
 * track as a system sound after permission steps, share, and start or cancel cached downloads.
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
import com.dalvitix.dev16.greekaudiobible.Playlist.LoadMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev16.greekaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio playlist; it is also the click, item-click and context-menu listener for
 * the playlist adapter and transport buttons, so every such event lands in onClick, onItemClick or
 * onCreateItemContextMenu here.
 */
public class Audio239656 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Lower-cases "Audio" and appends "_event", so it always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean sFirstLaunch = true;

	/**
	 * One helper shared by every instance of this activity, because it is static;
	 * isActivityEnabled asks it rather than keeping per-instance state.
	 */
	private static AndromoActivity.ActivityHelper sAndromoHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isActivityEnabled() {
		// The enabled check is delegated to the shared helper under the key "none".
		return sAndromoHelper.isEnabled(this, "none");
	}


	/** Class names read from the activity_000_classes array. */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// What string resource ID should be used for the activity title?
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio239656_activity_title);
	}

	// What is the layout resource ID for the views to show in this activity?
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Kept as a field so saveListPosition can read the first fully visible row and
	 * refreshPlaylistView can scroll back to it.
	 */
	protected LinearLayoutManager linearLayoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Index handed to TrackNames.getName to build fallback share text when neither the service nor
	 * the playlist yields any; it starts at -1.
	 */
	int lastTrackIndex = -1;

	/**
	 * The playlist the list shows; it can be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlaylistLoadTask loadTask;

	/**
	 * Set in onServiceConnected from the binder; it stays null until the bind completes, so every
	 * use checks it first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until the connection arrives, so onStart does not bind twice
	 * and onStop still unbinds a bind that is in progress.
	 */
	private boolean serviceStarting = false;
	/**
	 * Null whenever it is not registered: onStart registers it only when null, and onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Set to true on connect and false on disconnect of the cache service.
	 */
	private boolean cacheServiceBound;

	/**
	 * Like the audio receiver, non-null only between onStart and onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The toolbar refresh item; it is null before the menu exists or when the refresh action was
	 * removed, and startRefreshSpinner then defers the spinner through startProgressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Background color applied to the music controls bar when applyColors gets a color other than
	 * white.
	 */
	private int musicControlsColor;

	/**
	 * Views cached lazily by their setters; trackTitleView and seekBar are nulled in onStop so
	 * they are looked up again after a restart.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Starting values only; applyThemeColors in onCreate replaces both.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These three flags gate the ringtone, notification and alarm context items (groups 1 to 3)
	 * and their handling in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/** Set to true to display a "Share" item in the list context menu. */
	private boolean shareEnabled = true;
	/** Set to true to display a "Share" action button in the toolbar. */
	private boolean shareActionEnabled = true;

	/**
	 * True when the track arrays need the playlist manager to expand them; it selects the load,
	 * expand and save paths and is kept in the saved state.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true and no autoplay track is pending, the next refresh or service connection plays
	 * track 0 and clears the flag.
	 */
	private boolean playlistNeedsRefresh;
	/**
	 * Set to true when the framework asks to retain state across a configuration change, and back
	 * to false in onPause.
	 */
	private boolean retainingConfig;
	private Toast statusToast = null;
	/**
	 * Mirrors the text last put in the track title view; it is saved in the instance state and
	 * compared against the no_track string to decide whether to overwrite or clear the title.
	 */
	private String statusText;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * honours it.
	 */
	private boolean startProgressPending;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Toggled on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything below depends on the base class having set the content layout and toolbar
		// first.
		super.onCreate(savedInstanceState);

		// All receivers in this activity register with this in-process broadcast manager, so only
		// broadcasts sent inside the app reach them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239656_activity_title);

		// The music controls are inflated from a stub. With an inflated id of NO_ID the stub's id
		// is not copied onto the inflated root, so the layout keeps its own ids, which applyColors
		// and the button lookups below rely on.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only when not cached yet, and each one routes its clicks to
		// onClick in this class.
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

		// Set up the recycler
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip relayout of itself when rows change.
		recyclerView.setHasFixedSize(true);
		linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);

		// Turns true when a track-info dialog was showing or its info was still being fetched;
		// that forces the playlist load below to use a maximum age of 0 instead of one day.
		boolean stateRestored = false;
		if (savedInstanceState != null) {
			stateRestored = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = stateRestored;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			// A non-null item means the loading dialog was up; it is re-shown by the framework,
			// and onPrepareDialog starts the fetch again from this item.
			pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				stateRestored = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_POSITION, 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the title before any service connection so the bar is not blank after
				// rotation.
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		Intent activityIntent = getIntent();
		// The autoplay track is read only on a fresh launch, not after recreation, so a rotation
		// does not start the track again; -1 means no autoplay.
		if (activityIntent != null && savedInstanceState == null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		playlistNeedsRefresh = false;
		// If the manager is not already busy, expandable playlists are loaded from the saved file
		// and fixed ones are built here. Otherwise no new request is sent; the running job's
		// broadcast delivers the playlist, and the spinner is shown if that job is an expansion.
		if (!Audio239656_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239656_track_types, R.array.Audio239656_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Example: a normal launch gives 24*60*60*1000 = 86,400,000 ms as the file age
				// limit, while a restored dialog state gives 0.
				final long maxAge = !showingTrackInfo && !stateRestored ? 24 * 60 * 60 * 1000L : 0L; // 1 day
				loadPlaylist(maxAge);
			} else {
				// The builder takes the file, title, description and type arrays as parallel
				// lists; shuffle and repeat come from the saved preferences so the new playlist
				// matches the controls.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio239656/playlist_351623_214224_239656";
				expander = expander.addTracks(this, R.array.Audio239656_track_files, R.array.Audio239656_track_titles, R.array.Audio239656_track_descriptions, R.array.Audio239656_track_types);
				expander.loadMode = LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				// Builds the adapter now; the service is usually not bound yet, so autoplay waits
				// for onServiceConnected.
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239656_track_types, R.array.Audio239656_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio239656_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume control affects STREAM_MUSIC during playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation is saved once at creation.
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/** A value of -1 takes the accent color from the toolbar theme. */
	private void applyThemeColors(int accent_color) {
		// With no toolbar theme attribute, the current accentColor is left as it was.
		if (accent_color == -1) {
			final int menu_theme_resource_id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (menu_theme_resource_id != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, menu_theme_resource_id));
			}
		} else {
			accentColor = accent_color;
		}
		// The tint starts equal to the accent and, when a toolbar theme exists, becomes a
		// secondary color derived from that theme and the accent.
		tintColor = accentColor;
		final int menu_theme_resource_id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (menu_theme_resource_id != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, menu_theme_resource_id), accentColor);
		}

		// Play, pause, previous, next and the two time and title texts get the full accent color.
		ImageView itemView = (ImageView) findViewById(R.id.play);
		if (itemView != null) {
			itemView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		itemView = (ImageView) findViewById(R.id.pause);
		if (itemView != null) {
			itemView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView  text_view = (TextView) findViewById(R.id.track_title);
		if (text_view != null) {
			text_view.setTextColor(accentColor);
		}
		text_view = (TextView) findViewById(R.id.time_current);
		if (text_view != null) {
			text_view.setTextColor(accentColor);
		}

		itemView = (ImageView) findViewById(R.id.prev);
		if (itemView != null) {
			itemView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		itemView = (ImageView) findViewById(R.id.next);
		if (itemView != null) {
			itemView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators get the secondary tint; updateShuffleIcon and
		// updateRepeatIcon switch them to the accent when their mode is on.
		itemView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (itemView != null) {
			itemView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		itemView = (ImageView) findViewById(R.id.indicator_repeat);
		if (itemView != null) {
			itemView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		text_view = (TextView) findViewById(R.id.time_total);
		if (text_view != null) {
			text_view.setTextColor(accentColor);
		}
	}

	@Override
	protected final void applyColors(int whiteColor, int m_webContentColor) {
		// White is treated as "no color", so the controls background is only painted for other
		// colors.
		if (whiteColor != Color.WHITE) {
			musicControlsColor = whiteColor;
			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null) {
				music_controls.setBackgroundColor(musicControlsColor);
			}
		}
		// The second argument becomes the accent, where -1 again means the theme's toolbar text
		// color.
		applyThemeColors(m_webContentColor);
	}

	private int rotation = -1;

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on every start, so a setting changed elsewhere applies on
		// return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together under the same flags, and onStop unbinds them together.
		// The audio intent carries the START action and player type 0.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent audioIntent= new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The service's state, text, position, track and error broadcasts all go to
			// AudioServiceReceiver, which ignores them unless the service holds this playlist.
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

		// The manager's load, not-loaded, save, expand and error results are delivered here
		// through PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects, so the bar shows the no-track state until
		// onServiceConnected calls it again.
		updatePlayerControls();
	}

	/**
	 * Created with the activity on the main thread; track-info results are posted through it so
	 * dialog work runs there.
	 */
	private final Handler handler = new Handler();
	private int autoPlayTrack = -1;

	@Override
	protected void onRestart() {
		super.onRestart();

			// Only expandable playlists are reconsidered on return: an EXPANDED status starts a
			// new expansion, and a SAVED status reloads the file if it is under 24 hours old.
			if (playlistIsExpandable) {
				AdHelper.refresh();

				PlaylistStatus status = Audio239656_PlaylistManager.readStatus(this);
				if (status == PlaylistStatus.EXPANDED) {
					expandPlaylist();
				} else if (status == PlaylistStatus.SAVED) {
					loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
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
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingConfig = false;
		// The scroll row, playback state and current index are stored on each pause so
		// refreshPlaylistView can restore them.
		saveListPosition();
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, which would otherwise start overlapping jobs.
		if (playlistIsExpandable) {
			if (!Audio239656_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// A bind still in progress counts too, because bindService has been called and must be
		// matched by unbindService.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again; blinking and the
		// refresh spinner stop because no broadcasts arrive while stopped.
		trackTitleView = null;
		seekBar = null;
		stopTitleBlink();
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track-info fetch and clears the pending item and service reference
		// before the base teardown.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys for the track-info dialog state; onCreate reads them back under the same names.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Make sure to get track info, if requested.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset can only be read while the dialog view exists; otherwise the last
		// stored value is written by the string puts below but not the int.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty destination playlist with the same path, id and modes as the fixed one,
	 * hands it to the manager as the current playlist, and then asks the manager to EXPAND the
	 * four resource arrays into it and save the result as the JSON file. The filled playlist comes
	 * back through the PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent(
				"com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio239656_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio239656/playlist_351623_214224_239656";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist destinationPlaylist = expander.build();
		Audio239656_PlaylistManager.setCurrentPlaylist(destinationPlaylist);

		managerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239656_track_files);
		managerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239656_track_titles);
		managerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239656_track_descriptions);
		managerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239656_track_types);
		managerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239656_playlist.json");
		managerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);

		// Started after the service request so the spinner shows while the expansion runs;
		// PLAYLIST_EXPANDED or an expand error stops it.
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
	 * row saved by saveListPosition (0 if none).
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239656));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt(ListIndex, 0);
			if (linearLayoutManager != null) {
				linearLayoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay needs both a playlist and a bound service; when either is missing, the flags
		// stay set and onServiceConnected handles them.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or is
				// paused on a different playlist. Example: paused on this same playlist leaves the
				// pause alone, and the request is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playlistNeedsRefresh) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playTrack(0);
				}
			} else {
				// Nothing pending, so the flag reset below is skipped.
				return;
			}
			playlistNeedsRefresh = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) return;
		playTrack(position);

		getEventName();
		getString(R.string.Audio239656_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239656");
	}

	/**
	 * Marks the track as current on the local playlist even when the service is not bound, then,
	 * if the adapter has an item there, gives the service this playlist and starts it with the
	 * play action and the track index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Erase the pointer so it will be re-initialized.
			trackTitleView = null;
			// If the service is not bound, the same play intent also binds it, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the activity's own
	 * preferences that hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the icon and stores the enum
	 * name, with commit writing it before returning; a non-empty text is shown as a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String repeatingStatus) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Repeat, mode.name());
				editor.commit();
			}
		}
		if (repeatingStatus != null && repeatingStatus.length() > 0) {
			showToast(repeatingStatus);
		}
	}

	/**
	 * The local playlist is reshuffled when shuffle is turned on. The service's playlist is
	 * reshuffled separately only when it is not the same playlist as the local one, or when there
	 * is no local playlist.
	 */
	private void setShuffleMode(ShuffleMode mode, String repeatingStatus) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ?
					!servicePlaylist.isSamePlaylist(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (repeatingStatus != null && repeatingStatus.length() > 0) {
			showToast(repeatingStatus);
		}
	}

	private RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		// A stored name that is not a RepeatMode constant makes valueOf throw
		// IllegalArgumentException. The fallback chain below runs only when the preferences object
		// is null.
		RepeatMode repeatMode = preferences != null ? RepeatMode.valueOf(
				preferences.getString(Repeat, RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		// Same rules as getRepeatMode, with SEQUENTIAL as the default under the "PLAYLIST_MODE"
		// key.
		ShuffleMode shuffleMode = preferences != null ? ShuffleMode.valueOf(
				preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void saveListPosition() {
		if (linearLayoutManager != null) {
			// Returns -1 when no row is fully visible, which is stored as 0.
			int index = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(ListIndex, index);
					// The playback state name and current index are saved next to the scroll row
					// when a playlist exists.
					if (playlist != null) {
						editor.putString(PlayerStateText, playlist.playbackState.name());
						editor.putInt(CurrentTrackText, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Keys in the activity's own preferences; ListIndex is read back in refreshPlaylistView.
	 */
	private static final String ListIndex = "listIndex";
	private static final String CurrentTrackText = "currentTrack";
	private static final String PlayerStateText = "playerState";

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is promoted to an always-visible toolbar action with a share icon, or
		// removed when the toolbar share action is off.
		if (shareActionEnabled) {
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

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is started now that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu radio item that matches the stored shuffle mode; any mode other than
		// SEQUENTIAL checks the "on" item.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem shuffleModeItem = null;
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleModeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleModeItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				MenuItem repeatModeItem = null;
				RepeatMode repeatMode = getRepeatMode();
				int itemResourceId = R.id.repeat_mode_off;
				// OFF and any value other than the two listed cases fall back to the "off" item.
				switch (repeatMode) {
					case ONE_TRACK:
						itemResourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemResourceId = R.id.repeat_mode_all;
						break;
				}
				repeatModeItem = repeatModeMenu.findItem(itemResourceId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True means this method handled the item. The shuffle cases leave it false, so those
		// items are also passed to the base class.
		boolean isChecked = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isChecked = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat choices are only applied when a playlist is loaded.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					isChecked = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					isChecked = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					isChecked = true;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the playlist, so
				// refreshPlaylistView can scroll back to it.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio239656_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239656");
				Analytics.logAction("Audio", "Refresh", null);
				isChecked = true;
				break;

			case R.id.share: {
				// Text is taken first from the service's now-playing text (skipping the no_track
				// placeholder) plus a remote track's uri, then from the local current item, and
				// finally from TrackNames with lastTrackIndex.
				String listeningToText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 &&
							!trackName.equals(getString(R.string.no_track))) {
						listeningToText = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (listeningToText.length() > 0) {
							listeningToText += " ";
						}
						listeningToText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningToText = buildShareText(playlist.getCurrentItem());
				}
				if (listeningToText.length() == 0) {
					listeningToText = getString(R.string.listening_to,
							TrackNames.getName(this, lastTrackIndex));
				}
				Intent messageIntent = new Intent(Intent.ACTION_SEND);
				messageIntent.setType("text/plain");
				messageIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(messageIntent);
				isChecked = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					// The stop request is sent to the service's own class with its stop action;
					// without a bound service nothing is sent, but the item still counts as
					// handled.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				isChecked = true;
				break;
		}

		return isChecked || super.onOptionsItemSelected(item);
	}

	/**
	 * Compares playlists only: this is true whenever the service holds the same playlist, whether
	 * it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The menu group encodes the action and the item id carries the track index;
		// onContextItemSelected decodes both. Group 6 is info, 1 to 3 are ringtone, notification
		// and alarm, and 4 is share.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title); // activity title
			}
			// The ringtone item needs a device with a phone radio, as judged by isPhone.
			if (ringtoneEnabled && isPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Stores the request as pending and uses the sound type (1 to 3) as the permission request
	 * code, so onRequestPermissionsResult can map the answer back to the sound type. When storage
	 * access is already granted, the sound is set at once and the pending state is cleared.
	 */
	private void requestWriteStoragePermission(int permissionType, int itemIndex) {
		pendingPermissionType = permissionType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int buttonId) {
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio239656.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining the rationale drops the pending request, so a
										// later result cannot apply it.
										pendingPermissionType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// 1, 2 and 3 stand for ringtone, notification and alarm, the same numbers used as
			// context menu groups.
			switch (permissionType) {
				case 1:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, okListener);
		// Both buttons share one listener, and its switch on the button id tells OK from Cancel.
		builder.setNegativeButton(android.R.string.cancel, okListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// The request code is the sound type passed to requestPermissions, and the index comes
			// from the pending field set before the request.
			case 1: { // If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: { // If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: { // If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, granted or not, and also for codes
		// handled by the base class.
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Explains the need, then opens the system screen that lets this package modify system
	 * settings; its return arrives in onActivityResult under REQUEST_CODE_WRITE_PERMISSIONS, which
	 * continues with the storage step.
	 */
	private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
		pendingPermissionType = permissionType;
		pendingItemIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_PERMISSIONS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Before Marshmallow this always returns true.
	 *
	 * @return True if permission has been granted to write to the settings store. False otherwise.
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_PERMISSIONS = 50;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoTask cacheTask;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's "set" and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** Hands the new playlist to the service, keeping its current track where the lists match. */
	private void updateServicePlaylist(Playlist destinationPlaylist) {
		// Does nothing unless the service is bound and a destination is given.
		if (audioService != null && destinationPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's playlist differs from the local one and is not the same list
				// as the destination, the service is left alone and the method returns before
				// handing it the destination.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(destinationPlaylist)) {
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only when it still points at the item
					// the service is playing; otherwise that item is looked up in the destination,
					// first as an item and then by uri. Example: the playing track sat at index 4
					// and the new list has it at 2, so the destination's current index becomes 2.
					if (currentTrackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrackIndex = destinationPlaylist.indexOf(item);
							if (currentTrackIndex == -1) {
								currentTrackIndex = destinationPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (destinationPlaylist.isValidIndex(currentTrackIndex)) {
						destinationPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The destination takes over the service's playback state before replacing its
				// playlist.
				destinationPlaylist.playbackState = audioService.getState();
			}
			// This also runs when the service has no playlist at all, so the destination becomes
			// its first one.
			audioService.setPlaylist(destinationPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Turns the playlist manager's result broadcasts into a new local playlist, service updates
	 * and spinner changes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist field is replaced, since after that the
				// comparison would be against the new list; it is true when the service has no
				// playlist or holds the same list as the old one.
				boolean playlistsMatch = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist destinationPlaylist = Audio239656_PlaylistManager.getCurrentPlaylist();
				if (destinationPlaylist != null) {
					// The manager's playlist is adopted, and the stored shuffle and repeat modes
					// replace whatever it carried.
					playlist = destinationPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back through the manager right away.
					savePlaylist();
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();

					// Restarts the title blink when the service is paused on this playlist, as
					// after a fresh connect.
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getState() == PlaybackState.Paused) {
						if (titleBlinkRunnable != null) {
							titleBlinkRunnable.start();
						}
					}
				}
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				//Playlist Manager couldn't load any playlist
				expandPlaylist();
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as the loaded branch, but without savePlaylist, and the refresh
				// spinner stops at the end.
				boolean playlistsMatch = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist destinationPlaylist = Audio239656_PlaylistManager.getCurrentPlaylist();
				if (destinationPlaylist != null) {
					playlist = destinationPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only an expansion error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * State of the track-info dialog; all of it is saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A stream uri whose status page failed before; hasNewPageHtml compares against it so that
	 * page is not fetched again. Being volatile, a write from any thread is seen on the main
	 * thread.
	 */
	volatile String lastBadHtml;

	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
		// The request is taken as finished before the results are shown.
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler == null) return;
		handler.post(new Runnable() {
			public void run() {
				// The loading dialog is removed rather than dismissed, so the next showDialog
				// builds a fresh one and onPrepareDialog runs again.
				removeDialog(DIALOG_TRACK_INFO_LOADING);

				// An empty marker is compared by reference. Example: a title "Station" with a song
				// "Track" gives "Station", a blank line, then "Track".
				if (metadata != null && metadata != ShoutcastInfo.empty()) {
					String lineSeparator = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = audioItem.title
								+ lineSeparator + lineSeparator
								+ metadata.getSongTitle();
					} else {
						trackInfoTitle = audioItem.title;
					}
					// Example of the status text: a non-zero status selects the "online"
					// string. The following lines give current and unique listeners, peak, maximum
					// and bitrate, one per line.
					trackInfoShoutcast = getString(metadata.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are blanked, which hides those sections in
				// onPrepareDialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				// The log tells whether this uri differs from the last failed status-page uri.
				if (hasNewPageHtml(audioItem.uri)) {
					Analytics.logAction(getActivityType(), "Show Track Info", "Valid 7.html");
				} else {
					Analytics.logAction(getActivityType(), "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}

	private boolean hasNewPageHtml(String html) {
		// False for a null uri or one equal to the last failed uri.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Ids for managed dialogs: onCreateDialog builds each once, and onPrepareDialog runs every
	 * time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in a field so onPrepareDialog fills it and onSaveInstanceState
				// reads its scroll offset.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Don't show dialog again unless user performs an action.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// Don't show dialog again unless user performs an action.
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_TRACK_INFO_LOADING: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the loading dialog stops the fetch and drops the pending
						// item, so no info dialog follows.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO: {
				// Each section below (title, artist, album, year, stream status, description)
				// shows its heading, divider line and text only when its string is non-empty;
				// otherwise all three are GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							// An empty title is replaced by the "no title" string rather than
							// hidden.
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved offset is applied after the new text has
								// been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
				break;
			case DIALOG_TRACK_INFO_LOADING: {
				// The fetch starts here, so every preparation of the loading dialog starts one
				// from the pending item.
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					// For live streams, the server's status page is fetched with MetadataTask
					// unless the last attempt failed on this same uri.
					if (audioItem.type.isLiveStream()) {
						// Get the 7.html page from the Shoutcast server
						if (hasNewPageHtml(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;
							MetadataTask.LoadListener listener =
									new Audio239656_DownloadTrackInfoListener(this, audioItem);

							TrackInfoTask task = new MetadataTask(listener);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						} else {
							// There was a problem last time trying to get the 7.html info;
							// don't attempt it again.
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackInfoItem = audioItem;
						MetadataListener listener =
								new Audio239656_MetadataTrackInfoListener(this, audioItem);

						TrackInfoTask task;
						// Assets are read through an opened file descriptor with AssetInfoTask,
						// and every other item is handed to FileInfoLoader by uri.
						boolean useDownloader = true;
						if (audioItem.isAsset()) {
							useDownloader = false;
						}
						if (useDownloader) {
							task = new FileInfoLoader(listener);
						} else {
							task = new AssetInfoTask(listener);
						}
						trackInfoTask = task;
						if (!useDownloader) {
							try {
								String fromUri = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "a.mp3" open the asset
								// "audio/a.mp3"; a null or empty folder leaves the uri unchanged.
								if (folder != null && !"".equals(folder)) {
									fromUri = folder + "/" + fromUri;
								}
								task.execute(getAssets().openFd(fromUri));
							} catch (final IOException e) {
								e.printStackTrace();
								// If the asset cannot be opened, the request is dropped and the
								// dialog shows the track's own title and description instead.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio239656_TrackInfoErrorRunnable(this, audioItem));
								}
							}
						} else {
							task.execute(audioItem.uri);
						}
					}
				} else {
					if (handler != null) {
						// No pending item means the request was lost, so a runnable reports that
						// the info is unavailable.
						handler.post(new Audio239656_UnableToGetInfoRunnable(this));
					}
					Analytics.logAction(getActivityType(), "Show Track Info", "Error (AudioItem null)");
				}
			}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_WRITE_PERMISSIONS:
				// Checks the permission itself rather than the result code; if it is now granted
				// and a request is pending, the flow continues to the storage permission step.
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingItemIndex != -1) {
						requestWriteStoragePermission(pendingPermissionType, pendingItemIndex);
					}
				} else {
					// The user didn't grant permission.
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports false.
		return telephonyManager == null ? true :
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTrackAsSound(int itemIndex, int type) {
		// Checks in order: external storage mounted, a playlist present, a valid index, not a live
		// stream, and for ringtones a phone radio; each failure shows its own toast.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				} else {
					if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist's folder and the sound type go to
						// SetRingtoneService, which reports back through the broadcasts
						// SetRingtoneReceiver listens for.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		String typeName;
		switch (soundType) {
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
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index, as set by onCreateItemContextMenu; -1 goes straight to
		// the base class.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The loading dialog's onPrepareDialog reads this pending item and
							// starts the fetch.
							this.pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
					break;
				case 1:
					if (ringtoneEnabled) {
						// Without write-settings access, the system settings screen is asked for
						// first; onActivityResult then continues to the storage permission step.
						if (canWriteSettings()) {
							requestWriteStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent messageIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null) {
								String listeningToText = buildShareText(audioItem);
								if (listeningToText.length() == 0) {
									listeningToText = getString(R.string.listening_to,
											TrackNames.getName(this, lastTrackIndex));
								}
								messageIntent = new Intent(Intent.ACTION_SEND);
								messageIntent.setType("text/plain");
								messageIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (messageIntent != null) {
							startActivity(messageIntent);
						}
					}
					break;
				case 11:
					// Download the track and play it once the download is done
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null &&
								audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Two IdGenerator values are used, so the play and load PendingIntents
							// get different request codes; PendingIntents that differ only in
							// extras would otherwise be treated as the same.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
									Audio239656_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
							}
							// The play intent carries a PendingIntent that reloads this playlist's
							// JSON file, plus the manager's action prefix.
							Intent loadIntent = Audio239656_PlaylistManager.createLoadIntent(this,
									"Audio239656_playlist.json");
							playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// download is asked for through a DOWNLOAD intent with autoplay
								// set.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getString(R.string.Audio239656_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio239656");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null &&
								audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Queues a download without autoplay, directly or through a DOWNLOAD
							// intent.
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
					playTrack(index);

					getEventName();
					getString(R.string.Audio239656_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239656");
					break;
				case 15:
					playTrack(index);

					getEventName();
					getString(R.string.Audio239656_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239656");
					break;
				case 16:
					// Pause is only sent when the service holds this playlist and the chosen row
					// is its current track.
					if (audioService != null && this.playlist != null &&
							this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					if (audioService != null && this.playlist != null &&
							this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// Same checks as pause, but the service's stop action is sent.
						Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 18:
					if (audioService != null && this.playlist != null) {
						boolean refreshView = false;
						boolean playlistsMatch = this.playlist.isSamePlaylist(audioService.getPlaylist());
						// For the current track, playback seeks to 0 and the saved progress is
						// reset; for any other track only the saved progress is reset, which needs
						// the cache service.
						if (playlistsMatch && this.playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(this.playlist.getUri(index), 0);
							}
							refreshView = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(this.playlist.getUri(index), 0);
							refreshView = true;
						}
						if (refreshView) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// The cached file is deleted directly or through a DELETE intent
								// when the cache service is not bound.
								audioCacheService.deleteFile(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
								startService(downloadIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts and appends the uri for remote
	 * items. Example: title "Song", album "A", artist "B" and year "Y" give "Song (A, B, Y)"; with
	 * only the artist it is "Song (B)". Without a title, the uri alone is used. The result is
	 * always wrapped in the listening_to string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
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
				shareText = title;
			} else {
				String path = audioItem.uri;
				if (path != null && path.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	// Interface for stream controls
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the service the local playlist and its current index, or 0 when there
				// is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getString(R.string.Audio239656_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239656");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist it moves to the previous track itself;
			// otherwise only the local current index moves and the list is redrawn.
			if (isCurrentPlaylistPlaying()) {
				Intent playbackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(playbackIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent playbackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(playbackIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			ShuffleMode shuffleMode = getShuffleMode();
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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
			}
		}
	}

	/**
	 * Expands the refresh item's action view to show progress; before the menu exists it only
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	// Connect to the audio service
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			//get service
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() == PlaybackState.Paused) {
				if (titleBlinkRunnable != null) {
					titleBlinkRunnable.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes the local playlist; when both
				// hold the same list, the local field adopts the service's instance so the list
				// and the service share one current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Pending autoplay from the launch intent, or a refresh request, is carried out
				// now that the service exists.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistNeedsRefresh = false;
				} else if (playlistNeedsRefresh) {
					playTrack(0);
					playlistNeedsRefresh = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
			// Only the flag is cleared; the audioService reference is kept.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			//get service
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			
			if (audioCacheService != null) {
				// The shared cache file is selected first and the per-playlist file is then merged
				// into it.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Audio239656_cache.dat");
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name){
			cacheServiceBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Preference key for the repeat mode in the audio preferences file.
	 */
	private static final String Repeat = "REPEAT_MODE";

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service holds another playlist.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				PlaybackState audioState =
						PlaybackState.valueOf(stateString);

				switch(audioState) {
					// A track that is preparing resets the title from the service, the seek bar
					// and the time to zero, and shows pause.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// updatePlayerControls restarts the one-second progress polling when the
						// service is playing.
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinkRunnable != null) {
							titleBlinkRunnable.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// A stopped track clears the title unless it already shows the no_track
						// text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// The list is redrawn after every state change so the rows match the playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar is not cached, such as after
				// onStop.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while stopped, new text blanks a title
				// that already shows something else.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
						(statusText != null &&
								!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Polls the service position once a second through the seek bar's queue while the service is
	 * playing; it stops posting once playback stops, and exits when the service reference is null.
	 */
	private Runnable progressRunnable = new Runnable() {

		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 means no position is known, so the time shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// run again after a second
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible; BlinkTimer sets the
	 * pace and stopTitleBlink ends it with the view visible.
	 */
	private BlinkTimer titleBlinkRunnable = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Background pass that brings cache records in line with files on disk and with what the
	 * service is playing, then redraws the list if anything changed. The activity field must be
	 * set before execute, and the result is a Boolean.
	 */
	final class PlaylistLoadTask extends AsyncTask {
		Audio239656 activity;

		@Override
		protected final Object doInBackground(Object[] notUsed) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// autoDownload holds the cache-enabled setting and keepQueued holds the
				// auto-download setting; a file only counts as present when the cache is enabled.
				final boolean autoDownload = CacheSettings.isCacheEnabled();
				boolean keepQueued = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentItem = null;
				boolean playlistIsCurrent = false;
				if (activity.audioService != null) {
					playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used so no track
					// here matches as current.
					currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = activity.playlist.size();
					String uri;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							final boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked downloaded whose file is missing is unmarked;
								// one in the DOWNLOADED state is marked downloaded if its file
								// exists, and reset to NONE otherwise.
								if (cacheItem.downloaded) {
									boolean fileExists = autoDownload &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = autoDownload &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheState.NONE);
									}
									changed = true;
								}

								CacheState cacheState = cacheItem.state;
								// Queued remote, non-live items are requested again when
								// auto-download is on; PLAYING or STREAMING records that are not
								// the service's current track become STOPPED.
								if (keepQueued && cacheState == CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if (cacheState == CacheState.PLAYING ||
										cacheState == CacheState.STREAMING) {
									if (!playlistIsCurrent || !isCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, and PAUSED while paused.
							if (playlistIsCurrent && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri,
												CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,
											CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					final int trackCount = activity.playlist.size();
					String uri;
					// Without a bound audio service only the downloaded flags are fixed; continue
					// skips records that need no change, so changed stays false for them.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (activity.audioCacheService.isReady(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = autoDownload &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = autoDownload &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task leaves the list as is; otherwise the list is redrawn only when some
			// record changed.
			if (!isCancelled()) {
				final boolean changedStatus = ((Boolean) result).booleanValue();
				if (changedStatus && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to LOAD the saved JSON playlist if it is within the given age; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxFileAge) {
		Intent managerIntent = new Intent(
				"com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.action.LOAD", null,
				Audio239656.this, Audio239656_PlaylistManager.class);
		managerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239656_playlist.json");
		managerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(managerIntent);
	}

	private void savePlaylist() {
		Intent managerIntent = new Intent(
				"com.dalvitix.dev16.greekaudiobible.Audio239656.PlaylistManager.action.SAVE", null,
				Audio239656.this, Audio239656_PlaylistManager.class);
		managerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239656_playlist.json");
		// The playlist to save is handed over through setCurrentPlaylist before the SAVE request
		// starts.
		Audio239656_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(managerIntent);
	}

	private void updatePlayerControls() {
		// The seek bar is looked up on every call, which restores the field after onStop cleared
		// it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the service holds this playlist; otherwise everything
			// resets to the no-track state.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is overwritten only when no title view is cached yet, no title is
					// stored, or it shows no_track, so error text set by broadcasts survives.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// A duration of -1 shows a total of 0:00.
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call. User drags always update the
				// time text, but only seek the service when it holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Not used.
					}
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						 if (fromUser && audioService != null) {
							 if (isCurrentPlaylistPlaying()) {
							 	audioService.seekTo(progress);
	  						}
						 	setCurrentTime(TimeFormat.format(progress));
						 }
					}
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Not used.
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isStartPaused) {
		// Pause shows only when playing is requested and the service holds this playlist, so
		// exactly one of play and pause is visible.
		boolean showPause = isStartPaused && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
			}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int drawableResId;
			switch (shuffleMode) {
				case SEQUENTIAL:
					drawableResId = R.drawable.ic_shuffle_black_24dp;
					shuffleButton.setImageDrawable(getResources().getDrawable(drawableResId));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				// Shuffle keeps the current drawable and only switches to the accent color.
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					drawableResId = R.drawable.ic_shuffle_black_24dp;
					shuffleButton.setImageDrawable(getResources().getDrawable(drawableResId));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatMenu = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatMenu != null) {
			int drawableResId;
			switch (repeatMode) {
				case OFF: {
					drawableResId = R.drawable.ic_repeat_black_24dp;
					repeatMenu.setImageDrawable(getResources().getDrawable(drawableResId));
					repeatMenu.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// The single-track mode uses its own repeat-one drawable in the accent color,
				// while OFF uses the plain drawable in the secondary tint.
				case ONE_TRACK:
					drawableResId = R.drawable.ic_repeat_one_black_24dp;
					repeatMenu.setImageDrawable(getResources().getDrawable(drawableResId));
					repeatMenu.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					drawableResId = R.drawable.ic_repeat_black_24dp;
					repeatMenu.setImageDrawable(getResources().getDrawable(drawableResId));
					// The second setColorFilter replaces this one, so all-tracks repeat ends up in
					// the accent color with the plain repeat drawable.
					repeatMenu.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatMenu.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					drawableResId = R.drawable.ic_repeat_black_24dp;
					repeatMenu.setImageDrawable(getResources().getDrawable(drawableResId));
					repeatMenu.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One toast is reused, so quick repeated taps replace its text instead of queueing new
			// toasts.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private void setTotalTime(String timeString) {
		// The view is looked up once and then cached; without the view the text is dropped.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			
			currentTimeView.setText(timeString);
		}
	}
	
	private void setTrackTitle(String trackName) {
		// The text is recorded even when no title view exists, so it still reaches the saved state
		// and later no_track comparisons.
		statusText = trackName;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackName);
		}
	}

	/** Stops blinking the "Current Time" widget and leaves it visible. */
	private void stopTitleBlink() {
		// Without a cached current-time view the timer is left running.
		if (titleBlinkRunnable != null && currentTimeView != null) {
			titleBlinkRunnable.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
