/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a second bound AudioCacheService tracks downloads and cache state for each
 * item. onCreate either builds the playlist locally from resource arrays or asks
 * Audio41025_PlaylistManager to load or expand it, and the manager's results come back as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop unbinds and unregisters them, so code that uses audioService or
 * cacheService checks them for null. The player bar (seek bar, times, title, play/pause) is kept
 * current by updateUi, a self-rescheduling progressUpdater and AudioServiceReceiver, which ignores
 * broadcasts unless the service is playing this playlist. Context-menu sound actions pass through
 * write-settings and storage permission steps, remembered in pendingType and pendingIndex, before
 * SetRingtoneService is started.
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

public class Audio41025 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the managed dialogs shown with showDialog, built in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	/**
	 * These request codes double as the pending action kind: requestStoragePermission and
	 * onRequestPermissionsResult map each one to the matching RINGTONE_TYPE value for setSound.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Request code of the system write-settings screen; onActivityResult checks it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_RESULT_CODE = 50;

	/**
	 * Sound kinds sent to SetRingtoneService and named by typeName, which throws for any other
	 * value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Context-menu group ids; onContextItemSelected switches on the group, and the item id of each
	 * entry carries the playlist position.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_STREAM = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_STOP_AND_RESET = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; only isActivityEnabled
	 * uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private int backgroundColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy, so it is null before the
	 * first connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track info dialog contents; written by setTrackInfo, saved to and restored from the instance
	 * state, and read by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the loading dialog; a non-null value restored in
	 * onCreate counts as showing track info.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by isNewInfo; a matching uri is not downloaded again. Marked
	 * volatile so a write from another thread is seen here.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the playlist goes through Audio41025_PlaylistManager instead of being built
	 * locally; it gates loading, saving and refreshing.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are ready; it is
	 * cleared after that one attempt.
	 */
	private boolean autoPlayFirst;

	// for when activity is destroyed and recreated because of rotation
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the refresh menu item exists;
	 * onCreateOptionsMenu acts on it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; it is saved so a recreated activity can tell the
	 * dialog was up.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoTask cacheObserver;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Used as the fallback track for share text through TrackNames.getName; it starts at -1.
	 */
	int lastPlayedIndex = -1;
	/**
	 * Sound request waiting on a permission answer; -1 in both fields means none is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls and "on" mode icons; applyTheme replaces it from the toolbar theme
	 * when one is set.
	 */
	private int iconColor = 0xdfffffff;
	private int iconColorOff = 0xdfffffff;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected, so onStart doesn't
	 * bind twice; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track requested by the launching intent's AutoPlayTrack extra; onServiceConnected or
	 * updateAdapter plays it once and resets it to -1.
	 */
	private int autoPlayIndex = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; the result is checked for null below
			// before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls first so the bar matches the service's current state before
			// the playlist is reconciled.
			updateUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService
					.getState() == AudioService.PlaybackState.Paused)
				startTimeBlink();

			if (playlist != null && audioService != null) {
				// Get service's updated playlist object.
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty copy of this same playlist, its
				// object is adopted so the current index and playback state match what is playing.
				// When the service holds nothing, it is handed this playlist. When it holds a
				// different non-empty playlist, neither branch runs and the service keeps it.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A requested track index wins over autoPlayFirst; both are reset so a later
				// reconnect after onStart does not start playback again.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			if (cacheService != null) {
				// Runs on every connection to the cache service, selecting the cache file first
				// and then loading this activity's own cache file.
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio41025_cache.dat");
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Each tick shows or hides the current time depending on timeVisible and then flips it, so
	 * successive ticks alternate between visible and hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// blink current time
			if (timeCurrentView != null) {
				if (timeVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reposts itself only while playing, so it stops when
	 * playback pauses, the service is gone or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				// A position of -1 means none is known; ProgressBar clamps the -1 progress to 0
				// and the time label shows 0:00.
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	protected final boolean isActivityEnabled() {
		// Delegates to the shared helper with the key "none".
		return (activityHelper.isEnabled(this, "none"));
	}

	@Override
	public final String[] getActivityClasses() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected final String getActivityTitle() {
		return (getString(R.string.Audio41025_activity_title));
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls, restores saved state and obtains the playlist, either from the playlist
	 * manager or from resource arrays, before the services are bound in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio41025_activity_title);

		// Inflates the player controls into the stub; an inflated id of -1 (View.NO_ID) lets the
		// inflated view keep the id from its own layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			View controls = controlsStub.inflate();
			if (controls == null) controlsStub.setVisibility(View.GONE);
		}

		// Buttons may already be cached by setPlayPauseVisible; every control's clicks go to
		// onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when track info was showing or still being fetched in the saved state; it picks the
		// playlist reload age below.
		boolean showingTrackInfo_;

		// restore saved state
		if (savedInstanceState != null) {
			showingTrackInfo_ = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfo_;

			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still in progress is treated as showing track info.
			if (pendingInfoItem != null) showingTrackInfo_ = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text without waiting for the service.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			showingTrackInfo_ = false;

		// handle intent
		Intent intent = getIntent();
		// Extras are read only on first creation, so a rotation does not replay the AutoPlayTrack
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, the activity decides how to get the playlist; when it is busy,
		// its broadcast will deliver the result to PlaylistManagerReceiver.
		if (!Audio41025_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio41025_track_types,
					R.array.Audio41025_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Get playlist from json file. If we didn't get here by
				// configuration change, force playlist reload from file.
				long maxAge = (!showingTrackInfo && !showingTrackInfo_)
						? 86400000L : 0L;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed while track info was
				// showing or loading.
				requestLoad(maxAge);
			}
			else {
				// expand playlist locally
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio41025/playlist_351623_214224_41025";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio41025_track_files,
						R.array.Audio41025_track_titles,
						R.array.Audio41025_track_descriptions,
						R.array.Audio41025_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();

				updateAdapter();
			}
		} else {
			// After a restore the bundle already holds playlistExpandable and needRefreshAction,
			// so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio41025_track_types,
						R.array.Audio41025_track_files);
			}

			// see if we need to update playlist
			if (Audio41025_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Makes the hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id
				.contentAdLayout);
		AdHelper.loadAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 asks applyTheme to take the icon color from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Computes iconColor (from the toolbar theme when textColor is -1, otherwise textColor) and a
	 * dimmer iconColorOff, then tints every player control. Shuffle and repeat start with the off
	 * color; updateShuffleIcon and updateRepeatIcon retint them by mode.
	 */
	private void applyTheme(int textColor) {
		if (textColor == -1) {
			int tt = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			// Without a toolbar theme attribute, iconColor keeps its current value.
			if (tt != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tt));
			}
		}
		else {
			iconColor = textColor;
		}

		// The off color falls back to the on color when no toolbar theme is set.
		iconColorOff = iconColor;
		int tt = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (tt != 0) {
			iconColorOff = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tt),
					iconColor);
		}

		ImageView playButtonStub = (ImageView) findViewById(R.id.play);
		if (playButtonStub != null) {
			playButtonStub.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonStub = (ImageView) findViewById(R.id.pause);
		if (pauseButtonStub != null) {
			pauseButtonStub.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleStub = (TextView) findViewById(R.id.track_title);
		if (trackTitleStub != null)
			trackTitleStub.setTextColor(iconColor);

		TextView timeCurrentStub = (TextView) findViewById(R.id.time_current);
		if (timeCurrentStub != null)
			timeCurrentStub.setTextColor(iconColor);

		ImageView prevButtonStub = (ImageView) findViewById(R.id.prev);
		if (prevButtonStub != null) {
			prevButtonStub.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButtonStub = (ImageView) findViewById(R.id.next);
		if (nextButtonStub != null) {
			nextButtonStub.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButtonStub = (ImageView) findViewById(R.id
				.indicator_shuffle);
		if (shuffleButtonStub != null)
			shuffleButtonStub.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);

		ImageView repeatButtonStub = (ImageView) findViewById(R.id
				.indicator_repeat);
		if (repeatButtonStub != null)
			repeatButtonStub.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);

		TextView timeTotalStub = (TextView) findViewById(R.id.time_total);
		if (timeTotalStub != null)
			timeTotalStub.setTextColor(iconColor);
	}

	@Override
	protected final void applyColors(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(this.backgroundColor);
		}

		applyTheme(textColor);
	}

	private static String getEventName() {
		// Returns "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to LocalService
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The same intent is used only for binding here; playTrack later sends play actions
			// with startService.
			Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound in the same guarded block, so it is bound only when the
			// player service is neither bound nor binding.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null; onStop unregisters them and sets them back to
		// null, so each start registers exactly one of each.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updateUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio41025_PlaylistManager.getStatus(this);
			// An EXPANDED status triggers a fresh expansion; a SAVED status reloads the file when
			// it is older than one day (86400000 ms).
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestLoad(86400000L);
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

		// Saves the list scroll position and playback state to the activity preferences;
		// updateAdapter reads the position back.
		savePlaylistState();

		// for when activity is destroyed and recreated because of rotation
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		LinearLayout layout = (LinearLayout) findViewById(R.id
				.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so two requests do
		// not overlap.
		if (playlistExpandable && !Audio41025_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistRequest();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in flight; clearing both flags lets the next onStart
		// bind again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink restarts from onServiceConnected when the service is bound again.
		stopTimeBlink();

		// Dropping these forces a fresh lookup next time; a null seekBar also stops
		// progressUpdater from rescheduling.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch so its listener does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingInfoItem = null;

		// After this, service callbacks and receivers treat the service as absent.
		audioService = null;

		super.onDestroy();
	}

	// for when activity is destroyed and recreated because of rotation
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Also sets retainingInstance; onPause clears it again.
		retainingInstance = true;

		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys here match those read in onCreate; a key that is missing on restore gets the
		// getter's default (false, null or 0).
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// retain scroll y position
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

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. An empty playlist with the path, modes and id is set as the manager's current
	 * playlist first; the result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void refreshPlaylist() {
		// Uses the application context, so the request is not tied to this activity instance.
		Intent intent = new Intent(
				"com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio41025_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio41025/playlist_351623_214224_41025";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio41025_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio41025_track_files);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio41025_track_titles);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio41025_track_descriptions);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio41025_track_types);

		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41025_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		// Shows the spinner now, or when the menu is created if the refresh item does not exist
		// yet.
		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist afterwards, so the
	 * RecyclerView keeps one adapter. It then scrolls to the saved position (0 if none) and
	 * handles any pending autoplay.
	 */
	private void updateAdapter() {
		if (recyclerView == null) return;

		// create adapter when we have a playlist
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio41025));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// restore current scrolled position
		SharedPreferences storage = getPreferences(Context.MODE_PRIVATE);
		if (storage != null) {
			int i = storage.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(i);
		}

		// Play the requested track if stopped, or if paused on another playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean playingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				// The && binds tighter than ||: playback starts when the service is stopped, or
				// paused on another playlist. Playback on any playlist is never interrupted, and a
				// pause on this playlist is not resumed.
				if (audioService.isStopped()
						|| audioService.isPaused() && !playingThisPlaylist) {
					playTrack(autoPlayIndex);
				}

				// The requested index is consumed even when playback was not started, so it is
				// tried once only.
				autoPlayIndex = -1;
			}
			else {
				if (!autoPlayFirst) return;

				boolean playingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
						|| audioService.isPaused() && !playingThisPlaylist) {
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	// Called when track is clicked.
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as an adapter's no-position value, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getString(R.string.Audio41025_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio41025");
	}

	/**
	 * Selects the track in the playlist and, when the service and adapter item exist, sends a play
	 * action with the index. If the service is not bound yet, it binds with that same intent and
	 * leaves the UI update to onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)
				recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes updateUi take the title from the service's
			// now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateUi();
		}
	}

	/**
	 * A named preference file for shuffle and repeat modes, separate from the activity's own
	 * getPreferences store that holds the list position.
	 */
	private SharedPreferences preferences() {
		return (getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity",
				Context.MODE_PRIVATE));
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and saves the mode name
	 * with a synchronous commit. A null or empty toast string shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences preferences = preferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	/**
	 * Shuffles this activity's playlist, and the service's playlist only when it is not equal to
	 * this one, so an object shared by both is not shuffled twice. The mode name is saved with a
	 * synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.equals(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = preferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	/**
	 * The stored name always wins: getString returns the OFF default when nothing is stored, so
	 * the later fallbacks run only when preferences() yields null. An unknown stored name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = preferences();
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return (mode);
	}

	/**
	 * Same rules as getRepeatMode: the default is SEQUENTIAL, and the fallbacks run only without a
	 * preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = preferences();
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString
					("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL
							.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (mode);
	}

	/**
	 * Stores the first fully visible row, using 0 when the list is empty (NO_POSITION), plus the
	 * playlist's playback state and current index when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;

			SharedPreferences storage = getPreferences(Context.MODE_PRIVATE);
			if (storage != null) {
				SharedPreferences.Editor editor = storage.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.createOptionsMenu(inflater, menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle on or off
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleMenuSub = shuffleMenu.getSubMenu();
			if (shuffleMenuSub != null) {
				int radioID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem shuffleMode = shuffleMenuSub.findItem(radioID);
				if (shuffleMode != null)
					shuffleMode.setChecked(true);
			}
		}

		// Repeat mode
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatMenuSub = repeatMenu.getSubMenu();
			if (repeatMenuSub != null) {
				int radioID = R.id.repeat_mode_off;

				Playlist.RepeatMode repeatModeSelected = getRepeatMode();
				switch (repeatModeSelected) {
					case ONE_TRACK:
						radioID = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						radioID = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem repeatMode = repeatMenuSub.findItem(radioID);
				if (repeatMode != null) repeatMode.setChecked(true);
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast
						.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Saves the scroll position before the expansion replaces the playlist.
				savePlaylistState();
				refreshPlaylist();

				getEventName();
				getString(R.string.Audio41025_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio41025");
				Analytics.logEvent("Audio", "Refresh", null);
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// The repeat choices take effect only when a playlist exists; otherwise the item
				// goes to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
				}
				break;

			case R.id.share:
				// Builds the share text in order of preference: the service's now-playing text
				// (unless it is the no-track text) plus the uri of a remote item, then a
				// description of the playlist's current item, then the name for lastPlayedIndex.
				// For example, a remote stream titled "Song" gives the listening_to text for
				// "Song", a space, then its uri.
				String message = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals
							(this.getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) message += " ";
						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							TrackNames.getName(this, lastPlayedIndex));
				}

				// create shareIntent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				// Stopping goes to the service as an intent action, not as a direct method call.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					this.startService(intent);
				}

				handled = true;
				break;

			default:
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return (handled);
	}

	// Return true if the service's current playlist is the one shown in this activity.
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhone())
				menu.add(GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(GROUP_SHARE, position, 0, R
						.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return (super.onContextItemSelected(item));

		int group = item.getGroupId();

		switch (group) {
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						// The fetch itself starts in onPrepareDialog when the loading dialog is
						// shown.
						pendingInfoItem = infoItem;
						showDialog(DIALOG_TRACK_INFO_LOADING);
					}
				}
				break;

			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// On Android M and later without write-settings access, that screen is
					// requested first; onActivityResult then continues to the storage permission
					// step.
					if (canWriteSettings())
						requestStoragePermission(SET_RINGTONE_PERMISSION_REQUEST_CODE,
								position);
					else
						requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST_CODE,
								position);
				}
				break;

			case GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings())
						requestStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE,
								position);
					else
						requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST_CODE,
								position);
				}
				break;

			case GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings())
						requestStoragePermission(SET_ALARM_PERMISSION_REQUEST_CODE,
								position);
					else
						requestWriteSettings(SET_ALARM_PERMISSION_REQUEST_CODE,
								position);
				}
				break;

			case GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);

						if (shareItem != null) {
							String newMessage = describeItem(shareItem);

							if (newMessage.length() == 0) {
								newMessage = getString(R.string.listening_to,
										TrackNames.getName(this, lastPlayedIndex));
							}

							// create shareIntent
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, newMessage);
						}
						else {
							Toast.makeText(this, R.string
											.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(position);
					if (downloadItem != null && downloadItem.isRemote()
							&& !downloadItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents whose intents differ only in extras match when their
						// request codes are equal, so distinct codes keep each track's play
						// request apart.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;

						String trackTitle = downloadItem.title;

						Intent playIntent = new Intent(
								"com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(
								"com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
						playIntent.putExtra(
								"com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra(
									"com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra(
								"com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio41025_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra(
									"com.dalvitix.dev16.greekaudiobible.extra.TITLE", trackTitle);

						// The nested PendingIntent lets the play request reload the playlist file,
						// which then carries the playlist id and manager prefix.
						Intent loadIntent = Audio41025_PlaylistManager.createLoadIntent(
								this, "Audio41025_playlist.json");
						playIntent.putExtra(
								"com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										loadIntent, 0));

						PendingIntent playPendingIntent =
								PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound, the download is started directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
							// pending play intent.
							if (cacheService != null) {
								cacheService.startDownload(downloadItem.uri,
										false, true, playPendingIntent);
							}
							else {
								Intent intent = new Intent(
										"com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
										downloadItem.uri);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY",
										true);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
										playPendingIntent);

								this.startService(intent);
							}

							getEventName();
							getString(R.string.Audio41025_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio41025");
						}
						else {
							Toast.makeText(this, R.string
											.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(position);
					if (downloadItem != null && downloadItem.isRemote()
							&& !downloadItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.requestDownload(downloadItem.uri);
						}
						else {
							Intent intent = new Intent(
									"com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
									downloadItem.uri);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY",
									false);
							this.startService(intent);
						}
					}
				}
				break;

			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem cancelItem = playlist.getItem(position);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;

			case GROUP_PLAY:
				playTrack(position);
				getEventName();
				getString(R.string.Audio41025_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio41025");
				break;

			case GROUP_PLAY_STREAM:
				playTrack(position);
				getEventName();
				getString(R.string.Audio41025_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio41025");
				break;

			case GROUP_PAUSE:
				// Pause and stop apply only when the service is playing this playlist and the
				// chosen row is its current track.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}
				break;

			case GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				}
				break;

			case GROUP_STOP_AND_RESET:
				// For the current track, this seeks to 0 and resets the saved progress. For any
				// other track, only the saved progress is reset, which needs the cache service.
				// The list redraws only when something changed.
				if (audioService != null && playlist != null) {
					boolean update = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}

						update = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						update = true;
					}

					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			case GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(deleteItem.uri);
						}
						else {
							Intent deleteIntent = new Intent(
									"com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
									deleteItem.uri);
							this.startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return (super.onContextItemSelected(item));
		}

		return (true);
	}

	/**
	 * Sets the sound immediately when storage permission is granted. Otherwise it shows a
	 * rationale dialog or the system request, and the answer arrives in
	 * onRequestPermissionsResult. The pending fields hold the request until then and are cleared
	 * on every path that ends the request.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		// keep track of parameters in case we show a permission rationale
		pendingType = requestCode;
		pendingIndex = position;

		// see if we have permission to write to storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show explanation and request permission
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Cancel
									case Dialog.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingIndex = -1;
										return;

									// Ok
									case Dialog.BUTTON_POSITIVE:
										// show system's request permission dialog
										ActivityCompat.requestPermissions(
												Audio41025.this,
												new String[] {Manifest.permission
														.WRITE_EXTERNAL_STORAGE},
												pendingType);
										return;

									default:
										pendingType = -1;
										pendingIndex = -1;
										return;
								}
							}
						},
						// user dismissed the dialog
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
				return;
			}

			// request permission from system
			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// permission has been granted
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST_CODE:
				setSound(position, RINGTONE_TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
				setSound(position, RINGTONE_TYPE_NOTIFICATION);
				break;

			case SET_ALARM_PERMISSION_REQUEST_CODE:
				setSound(position, RINGTONE_TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; a dismissal
	 * without a button goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingIndex, RINGTONE_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	private void requestWriteSettings(int requestCode, int position) {
		// Save the pending request in case we show a permission rationale.
		pendingType = requestCode;
		pendingIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Cancel
							case Dialog.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								return;

							// Ok
							case Dialog.BUTTON_POSITIVE:
								// show system's write settings screen
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.dalvitix.dev16.greekaudiobible"));
								startActivityForResult(intent,
										REQUEST_WRITE_SETTINGS_RESULT_CODE);
								return;

							default:
								pendingType = -1;
								pendingIndex = -1;
								return;
						}
					}
				},
				// user dismissed the dialog
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Before Android M, apps need no user approval to write system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		// Need permission for M and above.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true);
	}

	/**
	 * May be called off the main thread by the info listeners, so the dialog work is posted to the
	 * handler created with this activity on the main thread. Clearing trackInfoTask and
	 * pendingInfoItem marks the fetch as finished.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// remove the "Getting info..." dialog
					removeDialog(DIALOG_TRACK_INFO_LOADING);

					setTrackInfo(item, info);
					trackInfoScrollY = 0;

					// set info visible
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The analytics label depends only on whether the uri differs from
					// lastBad7Html.
					if (isNewInfo(item.uri)) {
						Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewInfo(String fromUri) {
		// A null uri never counts as new.
		return (fromUri != null && !fromUri.equals(lastBad7Html));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
				break;

			case DIALOG_TRACK_INFO_LOADING: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the loading dialog stops the fetch and removes the dialog, so the
				// next request builds a fresh one.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);

								trackInfoTask = null;
								pendingInfoItem = null;

								removeDialog(DIALOG_TRACK_INFO_LOADING);
							}
						}
					});
			}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return (dialog);
	}

	// Create the dialog in onCreateDialog and set field values in onPrepareDialog.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream status, description) is shown with its heading
		// and divider line only when its text is non-empty; otherwise all three views are set to
		// GONE.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// set title /////////////////////////////////////////////////////

				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// set artist ////////////////////////////////////////////////////

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// set album /////////////////////////////////////////////////////

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// set year //////////////////////////////////////////////////////

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// set shoutcast info ////////////////////////////////////////////

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id
						.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// set track description /////////////////////////////////////////

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id
						.description_text);

				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// scroll to the last location
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because scrollTo before layout has no content
							// height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == DIALOG_TRACK_INFO_LOADING) {
			// Starts the fetch that fits the item. Live streams whose uri differs from
			// lastBad7Html run MetadataTask, and the others show empty info at once. Assets run
			// AssetInfoTask on an opened file descriptor. Other items run FileInfoLoader on the
			// uri. The listener's callback later ends in showTrackInfo.
			final AudioItem item = pendingInfoItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewInfo(item.uri)) {
						pendingInfoItem = item;
						MetadataTask.LoadListener listener = new Audio41025_DownloadTrackInfoListener(this, item);

						// download the stream's status page
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
						return;
					}

					// don't download again
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingInfoItem = item;

				MetadataListener listener = new Audio41025_MetadataTrackInfoListener(this, item);

				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path joins the playlist folder and file name: folder "a" and
						// uri "b.mp3" give "a/b.mp3", while a null or empty folder leaves just
						// "b.mp3".
						String path = folder != null && !"".equals(folder)
								? folder + "/" + fileName : fileName;

						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingInfoItem = null;

						if (handler != null) {
							handler.post(new Audio41025_TrackInfoErrorRunnable(this, item));
						}
						return;
					}
				}

				FileInfoLoader task = new FileInfoLoader(listener);
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}

			// error: the loading dialog goes and a toast says the track info could not be had
			if (handler != null) {
				handler.post(new Audio41025_UnableToGetInfoRunnable(this));
			}

			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_RESULT_CODE) {
			if (canWriteSettings()) {
				// permission granted
				if (pendingType != -1 && pendingIndex != -1) {
					requestStoragePermission(pendingType, pendingIndex);
				}
			}
			else {
				// clear pending parameters
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE marks a device without
	 * telephony.
	 */
	private boolean isPhone() {
		TelephonyManager manager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks external storage, the playlist, a valid item, a non-live item and, for ringtones,
	 * telephony, in that order, with a toast at the first failure. It then hands the item, folder
	 * and sound kind to SetRingtoneService.
	 */
	private void setSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string
										.unable_to_set_live_stream,
								typeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhone() && type == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string
										.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE",
							type);
					this.startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
						.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			return;
		}

		Toast.makeText(this, getString(R.string
						.unable_to_set_no_external_storage, typeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Throws IllegalArgumentException for any value other than the three sound kinds; the callers
	 * in this class pass only those.
	 */
	private String typeName(int type) {
		switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				return (this.getString(R.string.ringtone));

			case RINGTONE_TYPE_NOTIFICATION:
				return (this.getString(R.string.notification_sound));

			case RINGTONE_TYPE_ALARM:
				return (this.getString(R.string.alarm_sound));
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Builds share text. With a title, known album, artist and year follow in parentheses in that
	 * order: title "T", album "A" and year "Y" give "T (A, Y)", and a remote item then gets a
	 * space and its uri. With no title, the uri alone is used. The result is always wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String message = "";

		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0)
					message = item.uri;
			}
			else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					message = title + " (";
					if (hasAlbum) {
						message += album;

						if (hasArtist) message += ", " + artist;

						if (hasYear) message += ", " + year;
					}
					else if (hasArtist) {
						message += artist;

						if (hasYear) message += ", " + year;
					}
					else if (hasYear)
						message += year;

					message += ")";
				}
				else {
					message = title;
				}

				if (item.isRemote()) {
					if (message.length() > 0) message += " ";

					message += item.uri;
				}
			}
		}

		return (this.getString(R.string.listening_to, message));
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service and starts at its current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getEventName();
					getString(R.string.Audio41025_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio41025");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this,
							audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing another playlist or none, previous and next only
				// move the selection here and do not touch playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
				else {
					// only move the selection in the list
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast
								.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService(intent);
				}
				else {
					// only move the selection in the list
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast
								.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string
							.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this
							.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a
				// toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string
								.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string
								.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string
								.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it sets
	 * startProgressWhenReady, which is saved in the instance state and used in
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar fresh on each call, since onStop clears it. It fills the bar from the
	 * service only while the service plays this playlist; otherwise it resets every control to the
	 * no-track state and redraws the list.
	 */
	private void updateUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			boolean playing = audioService != null && isPlayingThisPlaylist();
			if (playing) {
				seekBar.setEnabled(true);

				// The seek bar's maximum is the track duration, so progress values and seekTo
				// positions use the same units as getPosition.
				if (audioService.hasTrack()) {
					// parameters for seeking
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText ==
							null || statusText.equals(getString(R.string
							.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormat.format(duration));
					else
						setTotalTime("0:00");

					// Restarts the once-a-second updater; it stops by itself when playback is not
					// running.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar
						.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int pos, boolean
							fromUser) {
						// Only user drags seek, and only within this playlist; the time label
						// follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(pos);
							}
							setCurrentTime(TimeFormat.format(pos));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				boolean paused = !audioService.isPlaying();

				// Passing true means playback is running, so the pause button is shown.
				setPlayPauseVisible(!paused);
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAge. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then triggers an expansion.
	 */
	private void requestLoad(long maxAge) {
		Intent intent = new Intent(
				"com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.action.LOAD",
				null, this, Audio41025_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41025_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		this.startService(intent);
	}

	private void savePlaylistRequest() {
		Intent intent = new Intent(
				"com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.action.SAVE",
				null, this, Audio41025_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41025_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE request
		// starts, so the service finds it waiting.
		Audio41025_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * When visible is true, the pause button shows and play hides; when false, the reverse. The
	 * request is forced to false unless the service plays this playlist.
	 */
	private void setPlayPauseVisible(boolean visible) {
		visible = visible && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (visible) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (visible) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only retints it with the on color; every other mode
	 * resets the drawable and uses the off color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id
				.indicator_shuffle);

		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColorOff,
							PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(iconColor,
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColorOff,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id
				.indicator_repeat);

		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColorOff,
							PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(iconColor,
							PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatButton.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This second call replaces the primary-color filter set just above, so
					// ALL_TRACKS ends tinted with iconColor, and the icon differs from OFF only in
					// tint.
					repeatButton.setColorFilter(iconColor,
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColorOff,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing new toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "",
					Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String s) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(s);
	}

	private void setCurrentTime(String s) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(s);
	}

	private void setTrackTitle(String s) {
		// statusText keeps the text even when the view is missing; it is saved in the instance
		// state and compared with the no-track text elsewhere.
		statusText = s;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	private void stopTimeBlink() {
		// Blinking stops only when the time view exists; it is left visible so a hidden phase is
		// not stuck on screen.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private boolean isCacheFilePresent(String fileName) {
		// Checks that the cache service is bound, the name is non-empty and the file exists at the
		// path the service gives for it.
		return (cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists());
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		// The empty metadata is compared by reference, so it must be the shared
		// ShoutcastInfo.empty() instance to be recognized.
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				// For example, item title "Song" with stream title "Now" gives "Song", two line
				// separators, then "Now".
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Builds the stream status block: online if status is non-zero, then listener
			// counts and bitrate, one per line.
			trackInfoShoutcast = getString(
					(info.status != 0) ? R.string.metadata_status_online :
							R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners)) + newline +
					getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)) + newline +
					getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)) + newline +
					getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Hands the manager's new playlist to the service, but not when the service plays a different
	 * list that differs from the manager's. The service's current track is kept selected in the
	 * new list: its own index is used if that entry still matches the playing item; otherwise the
	 * item is looked up by identity and then by uri.
	 */
	private void setPlaylistFromManager(Playlist managerPlaylist) {
		if (audioService != null && managerPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();

				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(managerPlaylist))
						return;

					// keep the service's current track selected in the new playlist
					int serviceTrackNo = servicePlaylist.getCurrentIndex();
					if (serviceTrackNo == -1 || !AudioItem.areSame(servicePlaylist.getItem
							(serviceTrackNo), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceTrackNo = managerPlaylist.indexOf(currentItem);
							// For example, if the playing item moved from index 3 to 5 in the new
							// list, indexOf returns 5 and that becomes the current index.
							if (serviceTrackNo == -1) serviceTrackNo =
									managerPlaylist.indexOfUri(currentItem.uri);
						}
						else
							serviceTrackNo = -1;
					}

					if (managerPlaylist.isValidIndex(serviceTrackNo)) {
						managerPlaylist.setCurrentIndex(serviceTrackNo);
					}
				}

				// Copies the service's playback state into the new list so it matches what the
				// service is doing.
				managerPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(managerPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected final String getActivityType() {
		return ("Audio");
	}

	@Override
	protected void onUserLeaveHint() {}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Acts on the playlist manager's results: a loaded or expanded playlist replaces this one;
		 * a missing file starts an expansion; an expansion error hides the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// After we loaded the playlist from the file:
			if ("com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist is replaced, against the old list; a service with
				// no playlist also counts as playing this one.
				boolean playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get playlist now
				Playlist loadedPlaylist = Audio41025_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Saved user modes override those stored in the loaded file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromManager(playlist);
					updateAdapter();
					updateModeIcons();

					// The loaded list is saved back at once; an expanded list is not, because
					// refreshPlaylist already asks the manager to save after expanding.
					savePlaylistRequest();

					// Reset service's playlist
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
						startTimeBlink();
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Download or expand playlist
				refreshPlaylist();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get playlist now
				Playlist expandedPlaylist = Audio41025_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromManager(playlist);
					updateAdapter();
					updateModeIcons();

					// Replace service's playlist with new playlist.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41025.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra(
						"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Make sure intent is for this playlist
			if (!isPlayingThisPlaylist()) return;

			if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and zeroes the bar before the track starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						setPlayPauseVisible(true);
						stopTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						// On stop the title is cleared to an empty string, unless it already shows
						// the no-track text.
						resetProgress();
						setPlayPauseVisible(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string
								.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// updateUi also restarts progressUpdater for the new playback.
						updateUi();
						setPlayPauseVisible(true);
						stopTimeBlink();
						break;

					case Paused:
						setPlayPauseVisible(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				// Every state change redraws the list so per-row state follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra(
							"com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
						"com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track text. With the service stopped and a real
				// title still shown, the title is blanked instead, matching the Stopped case
				// above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService
						.PlaybackState.Stopped && statusText != null && !statusText.equals
						(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra(
						"com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
				if (error != null) setTrackTitle(error);
			}
		}
	}

	// Syncs the cache states of the playlist's items with the cache and the player.
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from a worker thread.
		 */
		Audio41025 activity;

		@Override
		protected void onPostExecute(Boolean changed) {
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground(Object... param) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity
							.audioService.getPlaylist());

					// When another playlist is playing, an empty item stands in so no item here
					// matches the current one.
					AudioItem playingItem = playingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String fromUri = item.uri;
						boolean isCurrentItem = item.isSameAs(playingItem);

						if (activity.cacheService.isReady(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								if (!(keepCached && activity.isCacheFilePresent(cacheItem.fileName))) {
									activity.cacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(fromUri, true);
								}
								else {
									activity.cacheService.setStatus(fromUri, CacheItem
											.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload
									&& state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									activity.cacheService.requestDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isCurrentItem)) {
								activity.cacheService.setStatus(fromUri,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						if (playingThisPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(fromUri,
											CacheItem.CacheState.STREAMING);
								}
								else {
									activity.cacheService.setStatus(fromUri,
											CacheItem.CacheState.PLAYING);
								}
							}
							else {
								// A current item that is neither playing nor paused keeps its
								// cache state and does not count as a change.
								if (!activity.audioService.isPaused()) continue;

								activity.cacheService.setStatus(fromUri,
										CacheItem.CacheState.PAUSED);
							}

							changed = true;
						}
					}
				}
				else {
					// Without the player service, only the downloaded flags and DOWNLOADED states
					// are reconciled; playback states are left alone.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String fromUri = item.uri;

						if (activity.cacheService.isReady(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);
							if (cacheItem.downloaded) {
								if (keepCached && activity.isCacheFilePresent(cacheItem.fileName))
									continue;

								activity.cacheService.setDownloaded(fromUri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

								if (keepCached && activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(fromUri, true);
								}
								else {
									activity.cacheService.setStatus(fromUri, CacheItem
											.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return (new Boolean(changed));
		}

		@Override
		protected void onCancelled() {}
	}
}
