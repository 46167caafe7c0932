/*
 * Shows a list of audio tracks and drives playback through a bound audio service and a bound cache
 * service, mirroring their state in the on-screen player controls. onCreate either builds the
 * playlist straight from array resources or asks a playlist-manager service to load or expand a
 * saved JSON copy; that service answers with local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so calls that need the services act only between those two
 * callbacks. User actions from list taps, control buttons and the options and context menus go out
 * as intents or direct calls to the services. State, position and title broadcasts come back
 * through AudioServiceReceiver and update the seek bar, buttons and title, while track-info
 * dialogs start background metadata tasks whose listeners end in showTrackInfo.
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

import com.dalvitix.dev16.greekaudiobible.CacheItem.CacheState;
import com.dalvitix.dev16.greekaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives control-button clicks through View.OnClickListener, and row taps and per-row context
 * menus from PlaylistAdapter through its two listener interfaces.
 */
public class Audio239641
extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sFirstRun = true;

	/**
	 * Local broadcast manager shared by all three receivers; it is fetched first in onCreate
	 * because onStart registers receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only between onStart and onStop, and the null checks there
	 * keep a second onStart from registering it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Play and pause are looked up lazily, and updatePlayButtons keeps exactly one of the two
	 * visible.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * Holds the track-title TextView (R.id.track_title). It is nulled in onStop and playTrack so
	 * setTrackTitle looks it up again, and updateControls treats null as a sign to rewrite the
	 * title from the service.
	 */
	private TextView stopActionSpinner;

	/**
	 * Holds the total-time TextView (R.id.time_total), cached by setTotalTime on first use.
	 */
	private TextView startActionSpinner;

	/**
	 * Scroll offset of the track-info dialog, saved in onSaveInstanceState and restored in
	 * onPrepareDialog so a recreated dialog reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are filled by showTrackInfo and read by onPrepareDialog, and they are
	 * saved in the instance state so the dialog can be rebuilt after recreation without fetching
	 * again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before the loading dialog is shown, and a non-null
	 * value found in the saved state marks a fetch that was still running.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task; cancelled when the loading dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a track URI in isNewTrackInfo; a live stream whose URI equals it is shown with
	 * empty info instead of being fetched again.
	 */
	volatile String lastBadHtml;
	private TextView currentTimeView;
	/**
	 * True when the array resources describe a playlist that the manager service must expand; it
	 * decides whether onStop saves, onRestart reloads and the refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshAdapter and onServiceConnected start the first track once both the
	 * playlist and the service are available.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Cache service reference from cacheConnection; while it is null, the context-menu cache
	 * actions fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Set in playerConnection.onServiceConnected and null until then, which is why nearly every
	 * caller checks it first.
	 */
	private AudioService audioService;
	private SeekBar seekBar;
	private int toolbarBackgroundColor;
	private String statusText;

	boolean showingTrackInfo;
	private View trackInfoView;

	private MenuItem refreshMenuItem;
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;

	/**
	 * Passed to TrackNames.getName to build the fallback share text when no better description
	 * exists.
	 */
	int highlightIndex = -1;
	/**
	 * Together with ringtoneRequestType, remembers a pending ringtone request (a REQUEST_* code
	 * and a playlist index) across permission dialogs and the settings screen; both go back to -1
	 * once the request is handled or abandoned.
	 */
	private int ringtoneRequestIndex = -1;
	private int ringtoneRequestType = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TrackInfoTask playlistHolder;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/*
	 * Player controls
	 */
	private Toast showTitleBlink = null;

	/**
	 * Placeholder until applyColors derives real colors from the toolbar theme; primary tints
	 * active controls, secondary the inactive shuffle and repeat indicators.
	 */
	private int primaryColor					= 0xDFFFFFFF;
	private int secondaryColor					= 0xDFFFFFFF;

	/*
	 * Service/Receiver variables and methods
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;

	/**
	 * One helper shared by every instance of this activity; isActivityEnabled asks it using the
	 * key "none".
	 */
	private static AndromoActivity.ActivityHelper sActivityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isActivityEnabled() {
		return sActivityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		// Class names come from the string-array resource activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio239641_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before onStart, which registers the receivers with this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio239641_activity_title);

		// Inflates the control bar into the stub; an inflated id of -1 leaves the inflated view
		// with the id from its own layout, which applyColors later looks up as
		// R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// All control buttons route to this activity's onClick, where the view id picks the
		// action; buttons missing from the layout are simply skipped.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) { button.setOnClickListener(this); }
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) { button.setOnClickListener(this); }

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track-info fetch was in progress at save time; it makes the saved
		// playlist load with a maximum age of zero.
		boolean isTrackInfoReady = false;
		// On recreation the track-info, refresh and title state come back from the bundle;
		// restoring the title now shows it before the services reconnect.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				isTrackInfoReady = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh launch, because after recreation the
		// index was already consumed.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager service is idle, the playlist is prepared here; otherwise a load or
		// expansion is already running and its broadcast will deliver the playlist.
		if (! Audio239641_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239641_track_types,
					R.array.Audio239641_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Asks the manager for the saved JSON with a maximum age of 0 ms after an
				// interrupted or visible track-info dialog, otherwise one day (86,400,000 ms); the
				// reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
				loadPlaylist(isTrackInfoReady || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Builds the playlist at once from the four parallel track arrays, using the
				// stored shuffle and repeat modes and the class name as the playlist id, then
				// shows it.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio239641/playlist_351623_214224_239641";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audio239641_track_files,
						R.array.Audio239641_track_titles,
						R.array.Audio239641_track_descriptions,
						R.array.Audio239641_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshAdapter();
			}
		} else {
			// On recreation the restored flags are kept; on a fresh start expandability is
			// computed, and the refresh action is needed only if the playlist expands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio239641_track_types,
						R.array.Audio239641_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While an expansion is running, the refresh spinner is shown now, or deferred until
			// the options menu exists.
			if (Audio239641_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyColors to take its colors from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * The -1 sentinel derives the primary color from the toolbar theme's text color, and any other
	 * value is used as it is. The secondary color starts equal to the primary and is replaced by
	 * ThemeUtils.getSecondaryColor when the theme attribute exists. The parameter shadows the
	 * field of the same name, so the toolbarBackgroundColor field is not changed here.
	 */
	private void applyColors(int toolbarBackgroundColor) {
		if (toolbarBackgroundColor == -1) {
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			primaryColor = toolbarBackgroundColor;
		}
		secondaryColor = primaryColor;

		int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
		}

		// Play, pause, title, times and skip buttons take the primary color; shuffle and repeat
		// start in the secondary color until their update methods mark them active.
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) { v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }

		v = (ImageView) findViewById(R.id.pause);
		if (v != null) { v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) { tv.setTextColor(primaryColor); }

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) { tv.setTextColor(primaryColor); }

		v = (ImageView) findViewById(R.id.prev);
		if (v != null) { v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }

		v = (ImageView) findViewById(R.id.next);
		if (v != null) { v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); }

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) { v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) { v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) { tv.setTextColor(primaryColor); }
	}

	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) { layout.setBackgroundColor(toolbarBackgroundColor); }
		}
		applyColors(foregroundColor);
	}

	private static String getEventName() {
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the player service with a START action and player type 0, and the cache service
		// alongside it; serviceBinding guards both binds until onStop clears it.
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, Audio239641.this, AudioService.class);
			intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Registers for state, now-playing text, position, track-change and error broadcasts from
		// the audio service.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver,
						intentFilter);
			}
		}

		// Registers for the success and error results of SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver,
						intentFilter);
			}
		}

		// Registers for the manager's loaded, not-loaded, saved, expanded and error results.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver,
						intentFilter);
			}
		}

		// The service may not be connected yet; updateControls then shows the idle state, and
		// onServiceConnected calls it again once the service arrives.
		updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio239641_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Stores the scroll position, playback state and current index so refreshAdapter can
		// scroll back to them later.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves only when the manager isn't already saving or expanding, so two saves never
		// overlap.
		if (playlistExpandable) {
			boolean managerBusy = Audio239641_PlaylistManager.isSavingOrExpanding(this);
			if (! managerBusy) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true /* mayInterruptIfRunning */);
			cacheSyncTask = null;
		}

		// A completed connection and a bind still pending are both unbound here, and both flags
		// are cleared so the next onStart binds again.
		if (serviceConnected || serviceBinding) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceConnected = false;
			serviceBinding = false;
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

		// Drops cached views; with seekBar null, progressUpdater stops rescheduling itself until
		// updateControls finds the seek bar again.
		stopActionSpinner = null;
		seekBar = null;

		// Collapses any refresh spinner, since the PLAYLIST_EXPANDED broadcast that would stop it
		// can no longer arrive once the receiver is unregistered.
		stopRefresh();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track-info task and stops the blinking time display before the
		// activity goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		stopTitleBlink();

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Publishes a playlist shell with path, modes and id through the manager's static setter, then
	 * sends the EXPAND action carrying the track array ids and the JSON file name.
	 * SAVE_AFTER_EXPANDING asks the manager to write the result itself, the answer arrives as
	 * PLAYLIST_EXPANDED, and the spinner started here is stopped there or on ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio239641_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio239641/playlist_351623_214224_239641";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio239641_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239641_track_files);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239641_track_titles);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239641_track_descriptions);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239641_track_types);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239641_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	//
	//  LIST VIEW METHODS
	//

	private static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * The list-position, player-state and current-track keys live in getPreferences (private to
	 * this activity), while the repeat and shuffle keys live in the shared file from getPrefs.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	// views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private int displayRotation = -1;

	/**
	 * Ids for the managed dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;

	/**
	 * Creates the adapter the first time and afterwards only swaps in the new playlist, then
	 * scrolls to the saved list index. Auto-play runs only once both the playlist and the service
	 * exist; it starts playback only when the service is stopped, or paused on another playlist,
	 * so it never interrupts the user's own playback. The AutoPlayTrack index is consumed whether
	 * or not it played; for example, index 3 arriving while the service is paused on this playlist
	 * is reset to -1 without playing.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) { return; }

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this,
					this,
					playlist,
					R.layout.audio_list_row_audio239641));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// see if we need to scroll to saved position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0 /* defValue */);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrack(0 /* trackIndex */);
				}
			} else {
				// Nothing pending, so autoPlayPending stays as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) { return; }

		playTrack(position);

		String eventName = getEventName();
		String activityName = getString(R.string.Audio239641_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239641");
	}

	/**
	 * Track index from the launching intent, or -1 when there is none; used by refreshAdapter or
	 * onServiceConnected, whichever can act first.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Moves the local current index, then only if the adapter has an item there and the service is
	 * bound: hands the service this playlist, resets the start position, turns off auto-play and
	 * sends the play action with TRACK_INDEX. Clearing the cached title view makes the next
	 * updateControls rewrite the title. If the connection has dropped, the same intent is used to
	 * bind again.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio239641.this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
				startService(intent);

				stopActionSpinner = null;

				if (!serviceConnected) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	//
	//  PREFERENCES
	//

	private SharedPreferences getPrefs() {
		// Shared preferences file that holds the repeat and shuffle modes.
		return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, stores it with a
	 * synchronous commit, and shows the message only when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
	 * reshuffled only when hasSameOrder reports that its order differs from the local one, or when
	 * there is no local playlist; choosing SEQUENTIAL only changes the mode field and reorders
	 * nothing here.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean unshuffle = (playlist != null) ? ! audioServicePlaylist.hasSameOrder(playlist) : true;
				if (unshuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name defaults to OFF and goes through valueOf, which throws
	 * IllegalArgumentException for an unknown name; because valueOf never returns null, the
	 * fallbacks below run only when there are no preferences at all.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String value = preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(value);
		}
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

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default and final fallback.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode playlistMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String value = preferences.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			playlistMode = ShuffleMode.valueOf(value);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Uses the first fully visible row; -1 (no row fully visible, for example an empty list) is
	 * stored as 0. Playback state and current index are stored only when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, position);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	//
	//  PLAYLIST/OPTIONS MENU
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				ShuffleMode playlistMode = getPlaylistMode();
				MenuItem item = submenu.findItem(playlistMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		Intent intent = null;
		switch (item.getItemId()) {
			// Saves the scroll position first so the list returns there when the expanded playlist
			// replaces the adapter contents.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();

				String eventName = getEventName();
				String activityName = getString(R.string.Audio239641_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239641");
				Analytics.logAction("Audio", "Refresh", null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio239641.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Only shows the "no current track" message.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// Builds share text from the service's now-playing text when it has a track, adding
			// the URI for remote items: for example "Song" with remote URI u gives the
			// listening_to text for "Song", a space, then u. Without a service track, the
			// playlist's current item goes through describeItem, and an empty result falls back to
			// the track name for highlightIndex.
			case R.id.share:
			{
				String songName = "";
				AudioItem audioItem = null;
				if (audioService != null && audioService.hasTrack()) {
					songName = audioService.getNowPlayingText();
					if (songName == null || songName.length() == 0 || songName.equals(getString(R.string.no_track))) {
						songName = "";
					} else {
						songName = getString(R.string.listening_to, songName);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (songName.length() > 0) {
							songName = songName + " ";
						}
						songName = songName + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					audioItem = playlist.getCurrentItem();
					songName = describeItem(audioItem);
				}
				if (songName.length() == 0) {
					songName = getString(R.string.listening_to, TrackNames.getName(this, highlightIndex));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, songName);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen; receivers
	 * and controls use it to ignore playback of other lists.
	 */
	private boolean isPlayingOurPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	//
	//  CONTEXT MENU
	//

	static final int GROUP_RINGTONE = 1;
	static final int GROUP_NOTIFICATION_SOUND = 2;
	static final int GROUP_ALARM_SOUND = 3;
	static final int GROUP_SHARE = 4;

	static final int GROUP_PLAY = 11;
	static final int GROUP_CACHE = 12;
	static final int GROUP_CANCEL_CACHE = 13;
	static final int GROUP_PLAY_FROM_CACHE = 14;
	static final int GROUP_STREAM = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_RESET_CACHE_PROGRESS = 18;
	static final int GROUP_DELETE_FROM_CACHE = 19;
	static final int GROUP_TRACK_INFO = 6;

	/**
	 * With these values set as they are here, the context menu offers only track info and share.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on every tick of titleBlinker to alternate the time view's visibility.
	 */
	private boolean titleVisible = false;

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
		if (playlist == null || !playlist.isValidIndex(adapterPosition)) {
			return;
		}

		AudioItem item = playlist.getItem(adapterPosition);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also requires a phone radio, as reported by hasPhoneService.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(GROUP_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(GROUP_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Sets the pending item and shows the loading dialog; onPrepareDialog for that dialog is
		// what starts the fetch.
		case GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_LOADING);
				}
			}
			break;
		// Ringtone, notification and alarm entries all follow one path: the system write-settings
		// permission first (through the settings screen, resumed in onActivityResult), then the
		// storage permission, then setRingtone.
		case GROUP_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkRingtonePermission(REQUEST_RINGTONE, id);
				} else {
					checkWriteSettings(REQUEST_RINGTONE, id);
				}
			}
			break;
		case GROUP_NOTIFICATION_SOUND:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					checkRingtonePermission(REQUEST_NOTIFICATION_SOUND, id);
				} else {
					checkWriteSettings(REQUEST_NOTIFICATION_SOUND, id);
				}
			}
			break;
		case GROUP_ALARM_SOUND:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					checkRingtonePermission(REQUEST_ALARM_SOUND, id);
				} else {
					checkWriteSettings(REQUEST_ALARM_SOUND, id);
				}
			}
			break;
		case GROUP_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String songName = describeItem(audioItem);
						if (songName.length() == 0) {
							songName = getString(R.string.listening_to, TrackNames.getName(this, highlightIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, songName);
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
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Downloads and then plays a non-live item. A PendingIntent to AudioService's PLAY action
		// carries the track index, playlist id, manager prefix, title and a nested PendingIntent
		// that reloads the playlist JSON. Fresh request codes from IdGenerator keep these
		// PendingIntents apart, since ones that differ only in extras would otherwise match and be
		// reused. The bound cache service gets it directly; otherwise a DOWNLOAD intent with
		// AUTOPLAY true carries it.
		case GROUP_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.hasSource() && !audioItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, Audio239641.this, AudioService.class);
					playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239641_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
					}
					Intent playlistLoadIntent = Audio239641_PlaylistManager.createLoadIntent(this, "Audio239641_playlist.json");
					playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this /* context */, IdGenerator.next() /* requestCode */, playlistLoadIntent, 0 /* flags */));

					PendingIntent pendingIntent = PendingIntent.getService(this /* context */, requestCode, playIntent, 0 /* flags */);
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

						String eventName = getEventName();
						String activityName = getString(R.string.Audio239641_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio239641");
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case GROUP_PLAY_FROM_CACHE:
		{
			playTrack(id);

			String eventName = getEventName();
			String activityName = getString(R.string.Audio239641_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio239641");
			break;
		}
		case GROUP_STREAM:
		{
			playTrack(id);

			String eventName = getEventName();
			String activityName = getString(R.string.Audio239641_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio239641");
			break;
		}
		// Pause and stop act only when the chosen row is the current track of the playlist the
		// service is playing.
		case GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id);
				if (trackIsCurrent) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio239641.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case GROUP_STOP:
			if (audioService != null && playlist != null) {
				boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id);
				if (trackIsCurrent) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio239641.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Deletes the cached file directly when the cache service is bound, otherwise through a
		// DELETE intent.
		case GROUP_DELETE_FROM_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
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
		// Queues a download only for items with a source that aren't live streams; AUTOPLAY false
		// in the intent fallback means no playback follows.
		case GROUP_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.hasSource() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.requestDownload(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; there is no intent fallback.
		case GROUP_CANCEL_CACHE:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// For the current track of the service's playlist, playback also seeks to 0; for any other
		// track only the stored cache progress is zeroed, and only when the cache service is
		// bound. The list redraws only if something was reset.
		case GROUP_RESET_CACHE_PROGRESS:
		{
			if (audioService != null && playlist != null) {
				boolean progressReset = false;
				boolean trackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
				if (trackIsCurrent) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
					}
					progressReset = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(id), 0);
					progressReset = true;
				}

				if (progressReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Records the request and then checks storage permission. If the system says a rationale is
	 * due, a confirm dialog asks first, and OK requests the permission with ringtoneRequestIndex
	 * as the request code so onRequestPermissionsResult can map it back. If permission is already
	 * granted, the REQUEST_* code is mapped to a RingtoneManager type, the ringtone is set at once
	 * and the request is cleared.
	 */
	private void checkRingtonePermission(int requestIndex, int id) {
		ringtoneRequestIndex = requestIndex;
		ringtoneRequestType = id;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio239641.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												ringtoneRequestIndex);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										ringtoneRequestIndex = -1;
										ringtoneRequestType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								ringtoneRequestIndex = -1;
								ringtoneRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestIndex);
			}
		} else {
			switch(requestIndex) {
			case REQUEST_RINGTONE:
				setRingtone(id, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND:
				setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND:
				setRingtone(id, RingtoneManager.TYPE_ALARM);
				break;
			}
			ringtoneRequestIndex = -1;
			ringtoneRequestType = -1;
		}
	}

	/**
	 * The same listener serves OK and Cancel, which it tells apart by the button constant;
	 * dismissing the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(ringtoneRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(ringtoneRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(ringtoneRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		ringtoneRequestIndex = -1;
		ringtoneRequestType = -1;
	}

	/**
	 * Used both as permission request codes and to choose the RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult resumes the stored request once the user returns.
	 */
	private void checkWriteSettings(int requestIndex, int id) {
		ringtoneRequestIndex = requestIndex;
		ringtoneRequestType = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
							startActivityForResult(intent, 50 /* requestCode */);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							ringtoneRequestIndex = -1;
							ringtoneRequestType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						ringtoneRequestIndex = -1;
						ringtoneRequestType = -1;
					}
				});
	}

	/**
	 * Before Android M, write-settings access needs no runtime grant, so it always counts as
	 * allowed there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Work is posted to the handler, created with the activity, so the dialog and field changes
	 * run on that handler's thread whichever thread calls this. With real stream info, the title
	 * becomes the item title, two line separators and the song title (title "A", song "B" gives
	 * "A", a blank line, then "B"), and a block of status, listener counts and bitrate is built.
	 * Otherwise only the title is set. Artist, album and year are always blanked, and analytics
	 * records whether the URI differed from lastBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_LOADING);
					if (info != null && info != ShoutcastInfo.empty()) {
						String line = System.getProperty("line.separator");
						String description = info.getSongTitle();
						if (description.length() > 0) {
							trackInfoTitle =
									item.title
									+ line
									+ line
									+ description;
						} else {
							trackInfoTitle = item.title;
						}
						String status;
						// Any non-zero status counts as online.
						if (info.status != 0) {
							status = Audio239641.this.getString(R.string.metadata_status_online);
						} else {
							status = Audio239641.this.getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast =
								status
								+ line
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ line
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ line
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ line
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if (isNewTrackInfo(item.uri)) {
						Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * False for a null URI or one equal to lastBadHtml.
	 */
	private boolean isNewTrackInfo(String html) {
		return html != null
				&& !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_TRACK_INFO:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int id) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
		case DIALOG_TRACK_INFO_LOADING:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackItem = null;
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
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
				} else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
				} else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
				} else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
				} else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the description text has been laid
							// out; scrolling at once could be cut short by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
			}
		} else if (id == DIALOG_TRACK_INFO_LOADING) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// A live stream is fetched only when its URI isn't lastBadHtml; otherwise empty
				// info is shown straight away.
				if (audioItem.type.isLiveStream()) {
					if (isNewTrackInfo(audioItem.uri)) {
						pendingTrackItem = audioItem;
						MetadataTask.LoadListener listener = new Audio239641_TrackInfoLoadListener(this, audioItem);
						MetadataTask asyncTask = new MetadataTask(listener);
						infoTask = asyncTask;
						asyncTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					MetadataListener listener = new Audio239641_TrackInfoMetadataListener(this, audioItem);
					// Assets open under the playlist folder when it is set: folder "f" and URI
					// "a.mp3" give "f/a.mp3", and a null or empty folder gives "a.mp3". An
					// IOException clears the pending state and posts an error task.
					if (audioItem.isAsset()) {
						AssetInfoTask asyncTask = new AssetInfoTask(listener);
						infoTask = asyncTask;
						try {
							String filename = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String filePath = (folder != null && !"".equals(folder)) ? (folder + "/" + filename) : filename;
							AssetFileDescriptor assetFd = getAssets().openFd(filePath);
							asyncTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio239641_TrackInfoErrorTask(this, audioItem));
							}
						}
					} else {
						FileInfoLoader asyncTask = new FileInfoLoader(listener);
						infoTask = asyncTask;
						asyncTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// No pending item: a toast task is posted and the failure logged.
				if (handler != null) {
					handler.post(new Audio239641_TrackInfoToastTask(this));
				}
				Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
		{
			if (canWriteSettings()) {
				if (ringtoneRequestIndex != -1 && ringtoneRequestType != -1) {
					checkRingtonePermission(ringtoneRequestIndex, ringtoneRequestType);
				}
			} else {
				ringtoneRequestIndex = -1;
				ringtoneRequestType = -1;
			}
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports no
	 * phone.
	 */
	private boolean hasPhoneService() {
		boolean has = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			has = true;
		} else {
			int phoneType = telephonyManager.getPhoneType();
			has = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return has;
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live item; only the
	 * ringtone type also needs phone service. SetRingtoneService receives the item, the playlist
	 * folder and the type, and reports back to SetRingtoneReceiver.
	 */
	private void setRingtone(int id, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
				if (audioItem != null) {
					boolean isLive = audioItem.type.isLiveStream();
					if (! isLive) {
						boolean hasPhoneService = hasPhoneService();
						if (hasPhoneService || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					}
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
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types that
	 * setRingtone receives.
	 */
	private String getTypeLabel(int type) {
		String label = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * With a title, album, artist and year go in brackets in that order, each present part
	 * separated by a comma: title "T", album "A", year "Y" gives "T (A, Y)". Remote items add a
	 * space and the URI. Without a title the URI alone is used, and the result is always wrapped
	 * in the listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		String songName = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				songName = title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					songName += " (";
					if (hasAlbum) {
						songName += album;
						if (hasArtist) {
							songName += ", " + artist;
						}
						if (hasYear) {
							songName += ", " + year;
						}
					} else if (hasArtist) {
						songName += artist;
						if (hasYear) {
							songName += ", " + year;
						}
					} else if (hasYear) {
						songName += year;
					}
					songName += ")";
				}
				if (audioItem.isRemote()) {
					if (songName.length() > 0) {
						songName += " ";
					}
					songName += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					songName = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, songName);
	}

	/**
	 * Needs a bound cache service and a non-empty name, then checks whether the file exists at the
	 * cache service's path.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Callers assign the new playlist to the field first, so the equals check compares the
	 * service's playlist with newPlaylist itself. When the service holds an older copy of the same
	 * playlist, the current index carries over. The service's index is kept if it still points at
	 * the item the service is playing; otherwise that item is searched for in the new playlist by
	 * identity and then by URI. For example, a current item found by URI at 6 makes 6 the new
	 * index. A service on a different playlist is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.checkState() runs before the identity and sameness checks below, so
				// keep it first.
				Playlist.checkState();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the list rows show the right state for
				// the new playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reconciles each track's cache status with the files on disk and with playback, and reports
	 * whether anything changed. The activity field has to be set before execute, because
	 * doInBackground reads the playlist and both services through it. The loops check isCancelled
	 * so onStop's cancel ends them early.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio239641 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			Playlist playlist = this.activity.playlist;
			if (playlist != null && this.activity.cacheService != null) {
				boolean fileSystemSelected = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if (this.activity.audioService != null) {
					boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// Only when the service plays this playlist is its current item matched;
					// otherwise AudioItem.empty() stands in as the current item.
					AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isSameItem = item.isSameAs(currentItem);
						if (this.activity.cacheService.isReady(uri)) {
							CacheItem cacheItem = this.activity.cacheService.getItem(uri);
							// A downloaded flag whose file is gone, or whose cache is disabled, is
							// cleared. A DOWNLOADED state without the flag gets the flag if the
							// file exists, or falls back to NONE.
							if (cacheItem.downloaded) {
								if (!(fileSystemSelected && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
									this.activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (fileSystemSelected && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
									this.activity.cacheService.setDownloaded(uri, true);
								} else {
									this.activity.cacheService.setStatus(uri, CacheState.NONE);
								}
								changed = true;
							}
							// state comes from the cacheItem fetched before the updates above.
							CacheState state = cacheItem.state;
							// With auto-download on, queued downloadable items are requested; a
							// PLAYING or STREAMING status left on any track other than the
							// service's current one becomes STOPPED.
							if (autoCache && state == CacheState.QUEUED) {
								if (item.hasSource() && !item.type.isLiveStream()) {
									this.activity.cacheService.requestDownload(item.uri);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!isSamePlaylist || !isSameItem)) {
								this.activity.cacheService.setStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track takes STREAMING or PLAYING while playing and PAUSED
						// while paused; any other service state leaves it as it is and doesn't
						// count as a change.
						if (isSamePlaylist && isSameItem) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.cacheService.setStatus(uri, CacheState.STREAMING);
								} else {
									this.activity.cacheService.setStatus(uri, CacheState.PLAYING);
								}
							} else {
								if (!this.activity.audioService.isPaused()) {
									continue;
								}
								this.activity.cacheService.setStatus(uri, CacheState.PAUSED);
							}
							changed = true;
						}
					}
				} else {
					// Without a bound audio service only the downloaded flags and DOWNLOADED
					// states are reconciled.
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (this.activity.cacheService.isReady(uri)) {
							CacheItem cacheItem = this.activity.cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (fileSystemSelected && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								this.activity.cacheService.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (fileSystemSelected && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
									this.activity.cacheService.setDownloaded(uri, true);
								} else {
									this.activity.cacheService.setStatus(uri, CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.cacheService;
			}

			return new Boolean(changed);
		}

		/**
		 * Refreshes the list only for an uncancelled run that changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	//
	//  SERVICE CALLS
	//

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceConnected = true;
			updateControls();

			if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0 /* trackIndex */);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}
	};

	/**
	 * Selects "audio_cache.dat" and then merges in "Audio239641_cache.dat" once the cache service
	 * is bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			if (cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio239641_cache.dat");
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistHolder = null;
		}
	};

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingOurPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					// Preparing: shows the new title, switches to the pause button and resets the
					// seek bar and time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						startTitleBlink();
						break;
					// Stopped: the seek bar is looked up again if it was dropped, and the title is
					// blanked unless it already reads "no track".
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Redraws rows so each shows the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// The position uses the same unit as the seek bar maximum, which updateControls
				// takes from the service's duration.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes "no track"; while the service is stopped, a real title is
				// blanked instead so a stale title doesn't come back.
				String text = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED first check whether the service is on the old playlist, or on none,
	 * before replacing the field. They then adopt the manager's playlist with the stored modes,
	 * sync the service's position into it and redraw, and hand it to the service only in that
	 * first case. LOADED also saves it back and refreshes the controls; EXPANDED stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean audioServiceOnMyPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio239641_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (audioServiceOnMyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingOurPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startTitleBlink();
						}
					}
				}
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was on disk, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioServiceOnMyPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio239641_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (audioServiceOnMyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefresh();
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs handling here, to stop the refresh spinner.
				String statusName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefresh();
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
		public void onReceive(Context context, Intent intent) {
		}
	}

	// blinks the current time view
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		// titleVisible flips on every tick, so successive ticks alternate VISIBLE and INVISIBLE;
		// stopTitleBlink restores VISIBLE afterwards.
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	// updater for seek bar
	private final Handler handler = new Handler();
	/**
	 * Reschedules itself every 1000 ms while the service is playing and stops once it pauses or
	 * seekBar becomes null. A position of -1 shows "0:00", and ProgressBar clamps the -1 progress
	 * to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1 * 1000);
					}
				}
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio239641.this, audioService.getClass());
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventName = getEventName();
					String activityName = getString(R.string.Audio239641_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239641");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio239641.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio239641.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingOurPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio239641.this, audioService.getClass()));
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
				if (isPlayingOurPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio239641.this, audioService.getClass()));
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
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	}

	/**
	 * Expands the refresh item's action view as a progress indicator. Before the menu exists the
	 * request is stored in startProgressWhenActionReady, which onCreateOptionsMenu checks and the
	 * instance state preserves.
	 */
	private void startRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Clears the stored request even when there is no menu item to collapse.
	 */
	private void stopRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}

	/*
	 * Updates the UI
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (this.audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (stopActionSpinner == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the one-second progress loop; progressUpdater keeps it going while
					// playback continues.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1 * 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only on this screen's playlist; the time label follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(!fromUser) {
							return;
						}

						if(audioService != null) {
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The answer comes back asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ageMillis) {
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.action.LOAD", null, this, Audio239641_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239641_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	/**
	 * The playlist is published through the manager's static setter before the SAVE action starts,
	 * so the manager writes this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239641.PlaylistManager.action.SAVE", null, this, Audio239641_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239641_playlist.json");
		Audio239641_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The pause button shows only when playing is true and the service is on this playlist;
	 * otherwise play shows.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingOurPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary color; every other mode
	 * shows the shuffle icon in the secondary color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS ends with the primary-color filter,
	 * and OFF or unknown modes use the secondary color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch(repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/*
	 * Shows a toast
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(showTitleBlink == null) {
				showTitleBlink = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	
			if(showTitleBlink != null) {
				showTitleBlink.setText(message);
				showTitleBlink.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if(startActionSpinner == null) {
			startActionSpinner = (TextView)findViewById(R.id.time_total);
		}

		if(startActionSpinner != null) {
			startActionSpinner.setText(time);
		}
	}

	/**
	 * Caches the current-time view, which titleBlinker and stopTitleBlink also use.
	 */
	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, because receivers compare it and it is
	 * saved in the instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (stopActionSpinner == null) {
			stopActionSpinner = (TextView)findViewById(R.id.track_title);
		}

		if(stopActionSpinner != null) {
			stopActionSpinner.setText(title);
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up; otherwise it stops the blinker and
	 * leaves the time visible.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink() {
	    if (titleBlinker != null) {
		    titleBlinker.start();
	    }
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
