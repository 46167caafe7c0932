/*
 * Runs one audio screen that lists a playlist in a RecyclerView and controls playback. It does
 * this by binding to AudioService and AudioCacheService and sending them intents. Loading,
 * expanding and saving the playlist are handed to Audio239664_PlaylistManager, whose results
 * return as local broadcasts to PlaylistManagerReceiver; playback changes return to
 * AudioServiceReceiver. The members share currentPlaylist, audioService, cacheService and the
 * serviceBound/serviceBinding flags. onCreate builds the views and starts the playlist load,
 * onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them again. Shuffle and repeat modes are stored in a named preference file, and the
 * scroll position in the activity's own preferences.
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
 * Implements the click listener for the transport buttons, and the adapter's item-click and
 * context-menu callbacks, so PlaylistAdapter reports row taps and long presses back to this
 * activity.
 */
public class Audio239664 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean sFirstRunPending = true;
	/**
	 * Static, so every instance of this screen asks the same helper whether the activity is
	 * enabled.
	 */
	private static AndromoActivity.ActivityHelper sSharedHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Set only by applyColors, and only when it is given a control color other than -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Holds the last text passed to setTrackTitle and survives rotation through the "StatusText"
	 * key. Other methods compare it with R.string.no_track to decide whether the title may be
	 * replaced or cleared.
	 */
	private String statusText;

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isActivityEnabled() {
		return sSharedHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio239664_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before anything else because onStart registers all three receivers through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239664_activity_title);

		// Inflate the music controls.
		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// After the first inflation a ViewStub is removed from the hierarchy, so this lookup
		// returns null once the controls exist and the block is skipped.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With an inflated id of NO_ID the inflated root keeps the id from its own layout, so
			// the lookups by R.id below still find the controls.
			viewStub.setInflatedId(ViewStub.NO_ID);
			final View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields. setPlayButtonState repeats the same lazy lookup, so either
		// method may run first.
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler is used without a null check here, so audio_main must contain
		// R.id.recycler. Fixed size tells it that adapter changes do not resize the view itself.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Restore state.
		boolean needFastRefresh;
		// needFastRefresh becomes true when the track info dialog was open or a track info lookup
		// was still running. Either case forces a zero maximum age below, so the playlist is
		// refreshed at once.
		if (savedInstanceState != null) {
			needFastRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = needFastRefresh;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				needFastRefresh = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Falls back to 0, the top of the description, when no scroll offset was saved.
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Restores the title text immediately, before any service connects, so the bar does
			// not flash back to its default.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			// Lets onCreateOptionsMenu start the refresh animation that was running before the
			// activity was recreated.
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			needFastRefresh = false;
		}

		// Check for auto-play.
		final Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so a rotation does not restart the track. -1
		// means no request. The value is consumed by refreshAdapter or onServiceConnected,
		// whichever first sees both a playlist and the service.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// Load the playlist.
		if (!Audio239664_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are read from a saved JSON file or rebuilt by the manager.
			// Otherwise the playlist is built in place from the resource arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio239664_track_types, R.array.Audio239664_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				final long maxAge;
				if (this.showingTrackInfo || needFastRefresh) {
					// 0 ms = immediate refresh
					maxAge = 0;
				} else {
					// 24 hours = 86,400,000 ms
					maxAge = 86400000;
				}
				// The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
				// the receiver start an expansion.
				loadPlaylist(maxAge);
			} else {
				// Non-expandable path: the playlist is assembled synchronously from the four
				// resource arrays and shown straight away, with no manager round trip.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio239664/playlist_351623_214224_239664";
				final Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio239664_track_files, R.array.Audio239664_track_titles, R.array.Audio239664_track_descriptions, R.array.Audio239664_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				// The same path, load mode, modes and id are set in expandPlaylist, so both
				// construction paths yield playlists of the same shape.
				builder.id = getClass().getName();
				this.currentPlaylist = builder.build();

				refreshAdapter();
			}
		} else {
			// On a restore the flag already came from the bundle. Only a fresh start recomputes
			// it.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio239664_track_types, R.array.Audio239664_track_files);
			}

			if (Audio239664_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdContainer);

		// Remember the current display rotation.
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// Apply the proper theme.
		applyThemeColor(-1);
	}

	/**
	 * Resolves the primary tint and a secondary tint, then paints the transport controls with
	 * them. -1 means "read the primary color from the toolbar theme". If that attribute resolves
	 * to 0, the previous primaryColor stays. Play, pause, previous, next, the title and both time
	 * labels get the primary color; the shuffle and repeat indicators get the secondary one.
	 */
	private void applyThemeColor(final int primaryColor) {
		// -1 means: take the primary color from the toolbar theme.
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				// Change the primary color.
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// Change the secondary color to match the primary color.
		this.secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}

		final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.primaryColor);
		}

		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.primaryColor);
		}
	}

	/**
	 * A controlColor of -1 leaves the controls background alone. primaryColor is passed through
	 * unchanged, so -1 there also falls back to the theme color.
	 */
	@Override
	protected final void applyColors(final int controlColor, final int primaryColor) {
		// Change the transport control background color.
		if (controlColor != -1) {
			this.controlsBackgroundColor = controlColor;
			final LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(this.controlsBackgroundColor);
			}
		}

		// Change the button colors.
		applyThemeColor(primaryColor);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on every start, so a player type changed elsewhere while this screen was hidden
		// takes effect.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
			// Player type 0 is also sent by the play button and the cache auto-play intent.
			intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register with the local broadcast manager.
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		// Register for ringtone messages.
		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Register with the local broadcast manager.
		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects. With audioService still null it shows the "no track"
		// state, and onServiceConnected calls it again with real data.
		updateControls();
	}

	/**
	 * The receivers were unregistered in onStop, so broadcasts sent while stopped were missed.
	 * Asking the manager for its status catches up: EXPANDED triggers expandPlaylist, and SAVED
	 * reloads the file, accepting copies up to 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdHelper.refresh();

			// If the playlist was expanded while we were inactive, use it.
			final PlaylistStatus status = Audio239664_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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

		// Save the index of the currently visible playlist item.
		saveListPosition();

		// Cleared here and set again in onRetainCustomNonConfigurationInstance, so it is true only
		// between a retain and the next pause.
		this.retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		final LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdContainer);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist.
		if (this.playlistExpandable && !Audio239664_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling with interrupt stops a running sync; its loop also checks isCancelled on each
		// item.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// serviceBinding counts as bound as well: unbinding a pending bind cancels it, so no
		// connection arrives after the activity stops. Both flags are reset so onStart binds
		// afresh.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.playerConnection);
			unbindService(cacheConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// These views are looked up again on next use, through setTrackTitle and updateControls.
		this.trackTitleView = null;
		this.seekBar = null;

		// Collapses the refresh action and clears the deferred start flag.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancel pending tasks.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;

		this.audioService = null;

		stopTitleBlink();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember this activity is "retaining" itself.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when present. onCreate treats a non-null value as a
		// reason for a fast refresh.
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view, so the reopened dialog
		// returns to the same line.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View sv = this.trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Starts a full rebuild of the playlist from the resource arrays. The manager takes a skeleton
	 * playlist through its static setCurrentPlaylist before the intent is sent, because the intent
	 * carries only resource ids and the file name. SAVE_AFTER_EXPANDING makes the manager write
	 * the JSON file itself. The result returns as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING, and both stop the animation started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239664_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio239664/playlist_351623_214224_239664";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio239664_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239664_track_files);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239664_track_titles);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239664_track_descriptions);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239664_track_types);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239664_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Handles the manager's broadcasts. Loaded and expanded playlists replace currentPlaylist,
	 * take the user's shuffle and repeat modes, and are synchronized with the audio service. A
	 * missing file triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Get the repeat and shuffle modes.
				boolean restartAudioService = (Audio239664.this.audioService != null && (Audio239664.this.audioService.getPlaylist() == null || Audio239664.this.audioService.getPlaylist().isSamePlaylist(Audio239664.this.currentPlaylist)));
				// Modes come from preferences and overwrite whatever the loaded file held, so the
				// user's choice wins.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist playlist = Audio239664_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio239664.this.currentPlaylist = playlist;
					Audio239664.this.currentPlaylist.repeatMode = repeatMode;
					Audio239664.this.currentPlaylist.shuffleMode = shuffleMode;
					// syncPlaylist carries the service's current track index over into the new
					// playlist before the adapter redraws it.
					syncPlaylist(Audio239664.this.currentPlaylist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded copy is saved back. The expanded branch below skips this, because
					// the manager was told to save after expanding.
					savePlaylist();

					if (restartAudioService) {
						Audio239664.this.audioService.setPlaylist(Audio239664.this.currentPlaylist);
						// startPosition 0 means the next play starts at the beginning of the
						// track.
						Audio239664.this.audioService.startPosition = 0;
					}

					updateControls();
					if (Audio239664.this.audioService != null && isPlayingCurrentPlaylist() && Audio239664.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						stopTitleBlink();
					}
				}
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start expanding the playlist.
				expandPlaylist();
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Get the repeat and shuffle modes.
				boolean restartAudioService = (Audio239664.this.audioService != null && (Audio239664.this.audioService.getPlaylist() == null || Audio239664.this.audioService.getPlaylist().isSamePlaylist(Audio239664.this.currentPlaylist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist playlist = Audio239664_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio239664.this.currentPlaylist = playlist;
					Audio239664.this.currentPlaylist.repeatMode = repeatMode;
					Audio239664.this.currentPlaylist.shuffleMode = shuffleMode;
					syncPlaylist(Audio239664.this.currentPlaylist);
					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (restartAudioService) {
						Audio239664.this.audioService.setPlaylist(Audio239664.this.currentPlaylist);
						Audio239664.this.audioService.startPosition = 0;
					}
				}
				// Stops even when the manager returned no playlist, so the spinner does not keep
				// running.
				stopRefreshAnimation();
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a string that is not a
					// PlaylistStatus name. Only ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Creates the adapter on first use, and after that only swaps its playlist. It then scrolls to
	 * the saved row and runs any pending auto-play. An auto-play starts only when the service is
	 * stopped, or is paused on a different playlist, so a paused track of this playlist is not
	 * restarted. Either auto-play request is cleared afterwards, so it fires once.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio239664);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.currentPlaylist);
			}
		}

		// Restore the saved current list position.
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Reads the index written by saveListPosition, 0 when none was saved.
			final int prefsListIndex = settings.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(prefsListIndex);
			}
		}

		// Auto-play?
		if (this.currentPlaylist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isPlayingCurrentPlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else if (this.autoPlayPending) {
				boolean isPlayingCurrentPlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position such as RecyclerView.NO_POSITION (-1) is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio239664_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio239664");
	}

	/**
	 * Sets the current index first, so the playlist handed to the service already points at the
	 * chosen track. It does nothing beyond that when the row has no item or the service is not
	 * connected. The track index also travels in the intent, and the bind repeats if the activity
	 * is not yet bound.
	 */
	private void playTrack(int index) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)(this.recyclerView.getAdapter());
		final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.currentPlaylist);
				this.audioService.startPosition = 0;
				this.audioService.setAutoPlay(false);
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
				startService(intent);
				// Forces the next setTrackTitle to look the view up again.
				this.trackTitleView = null;
				if (!Audio239664.this.serviceBound) {
					Audio239664.this.serviceBinding = true;
					bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Receives the AudioService instance from ServiceBinder. It then reconciles playlists and runs
	 * any pending auto-play, which needed the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Audio239664.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio239664.this.serviceBound = true;
			updateControls();

			// If the audio service is paused and it's for the currently loaded playlist, stop the blinker.
			if (Audio239664.this.audioService != null && isPlayingCurrentPlaylist() && Audio239664.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				stopTitleBlink();
			}

			// Sync the audio service with the current playlist.
			if (Audio239664.this.currentPlaylist != null && Audio239664.this.audioService != null) {
				// If the audio service has a matching playlist, use it instead.
				final Playlist existingPlaylist = Audio239664.this.audioService.getPlaylist();
				// A non-empty service playlist that matches this one replaces currentPlaylist,
				// keeping the service's index and state. A non-empty but different service
				// playlist is left alone. An empty or missing one gets this activity's playlist.
				if (existingPlaylist != null && existingPlaylist.size() != 0) {
					if (Audio239664.this.currentPlaylist.isSamePlaylist(existingPlaylist)) {
						Audio239664.this.currentPlaylist = existingPlaylist;
						Audio239664.this.audioService.startPosition = 0;
						Audio239664.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio239664.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				} else {
					Audio239664.this.audioService.setPlaylist(Audio239664.this.currentPlaylist);
					Audio239664.this.audioService.startPosition = 0;
					Audio239664.this.audioService.setAutoPlay(false);
				}

				// Auto-play.
				if (Audio239664.this.autoPlayTrack >= 0) {
					playTrack(Audio239664.this.autoPlayTrack);
					Audio239664.this.autoPlayTrack = -1;
					Audio239664.this.autoPlayPending = false;
				} else if (Audio239664.this.autoPlayPending) {
					playTrack(0);
					Audio239664.this.autoPlayPending = false;
				}
			}

			// Restore shuffle and repeat mode settings
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// serviceBinding is left unchanged; onStop clears both flags.
			Audio239664.this.serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, it selects the shared cache file and then merges this
	 * screen's own cache data into it. The order matters: the selection comes first.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Audio239664.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio239664.this.cacheServiceBound = true;
			if (Audio239664.this.cacheService != null) {
				Audio239664.this.cacheService.selectFile("audio_cache.dat");
				Audio239664.this.cacheService.loadAndMerge("Audio239664_cache.dat");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio239664.this.cacheServiceBound = false;
			// Drops the helper, whose state depends on the cache service just lost.
			Audio239664.this.cacheStatusHelper = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Turns playback broadcasts into control updates. Every action, errors included, is dropped
	 * unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException on a missing state extra and
				// IllegalArgumentException on an unknown name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the pause button and zeroes the seek bar and clock for the
					// new track.
					case Preparing:
						if (Audio239664.this.audioService != null) {
							setTrackTitle(Audio239664.this.audioService.getNowPlayingText());
						}
						setPlayButtonState(true);
						resetTitleBlink();
						// Reset the time values.
						if (Audio239664.this.seekBar != null) {
							Audio239664.this.seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// The seek bar is looked up again here because onStop nulls the field.
						if (Audio239664.this.seekBar == null) {
							Audio239664.this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
						}
						if (Audio239664.this.seekBar != null) {
							Audio239664.this.seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonState(false);
						resetTitleBlink();
						// The title is blanked on stop unless it already shows the "no track"
						// text.
						if (Audio239664.this.statusText != null && !Audio239664.this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// A full update sets the seek bar maximum for the new track and starts the
						// once-a-second progress updater.
						updateControls();
						setPlayButtonState(true);
						resetTitleBlink();
						break;
					case Paused:
						setPlayButtonState(false);
						stopTitleBlink();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so the playlist reflects the new
				// playback state.
				final RecyclerView.Adapter adapter = Audio239664.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is in the same units as getDuration, which became the seek bar
				// maximum in updateControls.
				if (Audio239664.this.seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
					Audio239664.this.seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
				// A null or empty now-playing text is shown as the "no track" string.
				if (trackText == null || trackText.length() == 0) {
					trackText = getString(R.string.no_track);
				} else if (Audio239664.this.audioService != null && Audio239664.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Playback is stopped: clear the text unless it already reads "no track".
					if (Audio239664.this.statusText != null && !Audio239664.this.statusText.equals(getString(R.string.no_track))) {
						trackText = "";
					}
				}
				setTrackTitle(trackText);
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
				final String errorText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds the action bar menu. The share item is pinned as an action only when showShareAction
	 * is set, otherwise it is removed. The refresh item is kept only for playlists that can be
	 * refreshed, and it is kept in refreshMenuItem so the refresh animation can expand or collapse
	 * it.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show the progress animation in the action bar if it's needed, hide if not.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the pending progress animation now that the item exists.
			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries follow the stored
	 * preferences. Any mode other than SEQUENTIAL checks the "on" shuffle entry; an unmatched
	 * repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Shuffle modes.
		final MenuItem shuffleButton = menu.findItem(R.id.shuffle_mode);
		if (shuffleButton != null) {
			final SubMenu shuffleButtonMenu = shuffleButton.getSubMenu();
			if (shuffleButtonMenu != null) {
				// Check the appropriate shuffle mode.
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final MenuItem shuffleModeButton = shuffleButtonMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeButton != null) {
					shuffleModeButton.setChecked(true);
				}
			}
		}

		// Repeat modes.
		final MenuItem repeatButton = menu.findItem(R.id.repeat_mode);
		if (repeatButton != null) {
			final SubMenu repeatButtonMenu = repeatButton.getSubMenu();
			if (repeatButtonMenu != null) {
				// Check the appropriate repeat mode.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeButtonId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeButtonId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeButtonId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem repeatModeButton = repeatButtonMenu.findItem(repeatModeButtonId);
				if (repeatModeButton != null) {
					repeatModeButton.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This entry shows a toast and nothing else.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.refresh:
				// Refresh the current playlist (manually).
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio239664_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio239664");
				Analytics.logAction("Audio", "Refresh", null);
				processed = true;
				break;
			// The three repeat entries need a playlist. Without one they are left unprocessed and
			// pass to the superclass.
			case R.id.repeat_mode_all:
				if (this.currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.share:
				// Share text is built in order of preference: the service's now-playing text plus
				// the URI of a remote item, then the playlist's current item, then a name from
				// TrackNames.
				String nowPlayingText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String trackName = this.audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackName);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(this.currentPlaylist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, TrackNames.getName(this, this.currentTrackIndex));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				processed = true;
				break;
			// Shuffle entries are not marked processed, so the superclass also receives them after
			// the mode is set.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				processed = true;
				break;
			default:
				break;
		}

		if (processed) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	// Context menu group ids (the item id is the playlist index).
	private static final int CONTEXTMENU_RINGTONE = 1;
	/**
	 * Groups 1 to 3 double as permission request codes in requestStoragePermission, which lets
	 * onRequestPermissionsResult map a grant back to a ringtone type.
	 */
	private static final int CONTEXTMENU_NOTIFICATION = 2;
	private static final int CONTEXTMENU_ALARM = 3;
	private static final int CONTEXTMENU_SHARE = 4;
	private static final int CONTEXTMENU_SHOW_TRACK_INFO = 6;
	private static final int CONTEXTMENU_CACHE_ITEM = 11;
	private static final int CONTEXTMENU_DOWNLOAD_ITEM = 12;
	private static final int CONTEXTMENU_UNCACHE_ITEM = 13;
	private static final int CONTEXTMENU_PLAY = 14;
	private static final int CONTEXTMENU_ADD_TO_QUEUE = 15;
	private static final int CONTEXTMENU_PAUSE_TRACK = 16;
	private static final int CONTEXTMENU_STOP_TRACK = 17;
	private static final int CONTEXTMENU_RESET_TRACK = 18;
	private static final int CONTEXTMENU_DEL_TRACK_FROM_CACHE = 19;

	/**
	 * True only with a connected service whose playlist matches currentPlaylist. Transport
	 * actions, seeking and broadcast handling all depend on this test.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Builds a row's long-press menu. The item id is the playlist index and the group id is the
	 * action, so onContextItemSelected can recover both. An invalid index adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
			final AudioItem item = this.currentPlaylist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXTMENU_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with telephony, as judged by hasPhone.
			if (this.ringtoneEnabled && hasPhone()) {
				menu.add(CONTEXTMENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(CONTEXTMENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(CONTEXTMENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(CONTEXTMENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// Items added without an index, with id -1, belong to the superclass.
		final int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int menu = menuItem.getGroupId();

		boolean processed = true;
		Intent intent = null;

		switch (menu) {
			case CONTEXTMENU_SHOW_TRACK_INFO:
				if (this.currentPlaylist != null) {
					final AudioItem item = this.currentPlaylist.getItem(index);
					if (item != null) {
						item.type.isLiveStream();
						// onPrepareDialog for dialog 3 reads this field to start the lookup, so it
						// must be set before showDialog.
						this.pendingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			case CONTEXTMENU_RINGTONE:
				// The ringtone, notification and alarm cases each run the same chain: system
				// write-settings access first, then the storage permission, then setRingtone.
				if (this.ringtoneEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(CONTEXTMENU_RINGTONE, index);
					} else {
						requestStoragePermission(CONTEXTMENU_RINGTONE, index);
					}
				}
				break;
			case CONTEXTMENU_NOTIFICATION:
				if (this.notificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(CONTEXTMENU_NOTIFICATION, index);
					} else {
						requestStoragePermission(CONTEXTMENU_NOTIFICATION, index);
					}
				}
				break;
			case CONTEXTMENU_ALARM:
				if (this.alarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(CONTEXTMENU_ALARM, index);
					} else {
						requestStoragePermission(CONTEXTMENU_ALARM, index);
					}
				}
				break;
			case CONTEXTMENU_SHARE:
				if (this.shareEnabled) {
					// Shares the selected row's text. It falls back to TrackNames when the built
					// text is empty.
					if (this.currentPlaylist != null) {
						final AudioItem item = this.currentPlaylist.getItem(index);
						if (item != null) {
							String nowPlayingText = buildNowPlayingText(item);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, TrackNames.getName(this, this.currentTrackIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXTMENU_CACHE_ITEM:
				// Downloads the item and then plays it. The pending play intent carries the
				// playlist id, the manager prefix, the title and a pending playlist-load intent,
				// so the service can rebuild the playlist and play this index when the download
				// finishes. IdGenerator.next gives each PendingIntent its own request code, so the
				// two do not collide or overwrite each other's extras.
				if (this.currentPlaylist != null) {
					final AudioItem item = this.currentPlaylist.getItem(index);
					if (item != null && item.hasSource() && !item.type.isLiveStream()) {
						final int requestCode = IdGenerator.next();
						final Playlist continuationPlaylist = this.currentPlaylist;
						final String title = item.title;
						final Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
						if (continuationPlaylist != null) {
							playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", continuationPlaylist.id);
						}
						playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239664_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
						}
						final Intent playlistLoadIntent = Audio239664_PlaylistManager.createLoadIntent(this, "Audio239664_playlist.json");
						playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound the download is requested directly.
							// Otherwise a DOWNLOAD intent starts the service with the same data.
							if (this.cacheService != null) {
								// Request download immediately and auto-play when done.
								this.cacheService.startDownload(item.uri, false, true, playPendingIntent);
							} else {
								// This will start the cache service and add it to the queue.
								intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							getEventName();
							getString(R.string.Audio239664_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio239664");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXTMENU_DOWNLOAD_ITEM:
				// Same routing as the cache case, but with no auto-play intent.
				if (this.currentPlaylist != null) {
					final AudioItem item = this.currentPlaylist.getItem(index);
					if (item != null && item.hasSource() && !item.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.requestDownload(item.uri);
						} else {
							intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXTMENU_UNCACHE_ITEM:
				// Cancelling needs the bound cache service. Without it the selection does nothing.
				if (this.currentPlaylist != null && this.cacheService != null) {
					final AudioItem item = this.currentPlaylist.getItem(index);
					if (item != null) {
						this.cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case CONTEXTMENU_PLAY:
				playTrack(index);
				getEventName();
				getString(R.string.Audio239664_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239664");
				break;
			case CONTEXTMENU_ADD_TO_QUEUE:
				playTrack(index);
				getEventName();
				getString(R.string.Audio239664_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239664");
				break;
			case CONTEXTMENU_PAUSE_TRACK:
				// Pause and stop apply only when the service is on this playlist and the index is
				// valid. The service acts on its own current track, not on the selected index.
				if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isValidIndex(index)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case CONTEXTMENU_STOP_TRACK:
				if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isValidIndex(index)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case CONTEXTMENU_RESET_TRACK:
				// Resetting a track of the playing playlist seeks the player to 0 and clears
				// stored progress. For another playlist only the cache service's stored progress
				// is zeroed. Rows redraw only if something was reset.
				if (this.audioService != null && this.currentPlaylist != null) {
					boolean reset = false;
					if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isValidIndex(index)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
						}
						reset = true;
					} else if (this.cacheService != null) {
						// Not playing this track, but still reset its stored progress.
						this.cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
						reset = true;
					}
					if (reset) {
						final RecyclerView.Adapter adapter = Audio239664.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXTMENU_DEL_TRACK_FROM_CACHE:
				// Deletes through the bound cache service, or starts it with a DELETE intent.
				if (this.currentPlaylist != null) {
					final AudioItem item = this.currentPlaylist.getItem(index);
					if (item != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteFile(item.uri);
						} else {
							intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				processed = false;
				break;
		}

		if (!processed) {
			return super.onContextItemSelected(menuItem);
		} else {
			return true;
		}
	}

	/**
	 * Remembers the requested type and track, then makes sure external-storage write access is
	 * granted before setRingtone runs. The request code is the ringtone type itself. A rationale
	 * dialog precedes the system prompt when Android asks for one, and declining or cancelling
	 * clears the pending pair. If access is already granted, the ringtone is set immediately.
	 */
	private void requestStoragePermission(final int ringtoneType, final int trackIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio239664.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio239664.this.pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Audio239664.this.pendingRingtoneType = -1;
										Audio239664.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								Audio239664.this.pendingRingtoneType = -1;
								Audio239664.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			switch (ringtoneType) {
				case CONTEXTMENU_RINGTONE:
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXTMENU_NOTIFICATION:
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXTMENU_ALARM:
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(final String dialogText, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; its which argument tells them apart.
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(dialogText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		final android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Finishes the storage permission request for the ringtone type encoded in requestCode. The
	 * pending pair is cleared afterwards for every code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case CONTEXTMENU_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXTMENU_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXTMENU_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Kept apart from the permission request codes 1 to 3, so the settings screen's result is not
	 * mistaken for them.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Explains why system-settings write access is needed, then opens the system screen for this
	 * package. The screen's outcome is judged in onActivityResult by checking canWriteSettings
	 * again, not by its result code.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
								Audio239664.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio239664.this.pendingRingtoneType = -1;
								Audio239664.this.pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Audio239664.this.pendingRingtoneType = -1;
						Audio239664.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Settings.System.canWrite exists only from API 23 (M). Earlier releases are treated as
	 * already allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Starts at -1. The share fallbacks pass it to TrackNames.getName.
	 */
	int currentTrackIndex = -1;
	int trackInfoScrollY;

	/**
	 * Called by the track info listeners when metadata is ready or known to be absent. Work is
	 * posted to the handler, so it runs on the thread the activity was built on. It removes the
	 * progress dialog, fills the fields, resets the scroll and opens dialog 2, then logs whether
	 * the URI differs from the last one recorded as bad.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio239664.this.removeDialog(3);
					applyTrackMetadata(item, metadata);
					Audio239664.this.trackInfoScrollY = 0;
					Audio239664.this.showingTrackInfo = true;
					Audio239664.this.showDialog(2);
					if (hasNewHtml(item.uri)) {
						Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private void applyTrackMetadata(final AudioItem item, final ShoutcastInfo metadata) {
		// ShoutcastInfo.empty() is compared by reference, so only that shared instance counts as
		// "no metadata". Example: item "Intro" with song title "Part 1" gives a title of "Intro",
		// two line separators, then "Part 1". The Shoutcast text is five lines: status, listeners,
		// peak, maximum and bitrate.
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			final String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast =
					getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
							getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked, so onPrepareDialog hides those sections for every
		// item.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * True for any non-null URI other than the one stored in lastBadHtml, which is volatile, so a
	 * write from any thread is seen here.
	 */
	private boolean hasNewHtml(final String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Dialogs made here are cached by the activity and reused by showDialog, so their contents are
	 * filled in onPrepareDialog on each showing. Dialog 2 keeps its inflated view in
	 * trackInfoView, and both its OK and cancel paths clear showingTrackInfo. Cancelling dialog 3
	 * cancels the running lookup and removes the dialog, so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialogInterface, final int which) {
								Audio239664.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								Audio239664.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						if (Audio239664.this.trackInfoTask != null) {
							Audio239664.this.trackInfoTask.cancel(true);
							Audio239664.this.trackInfoTask = null;
							Audio239664.this.pendingTrackInfoItem = null;
							Audio239664.this.removeDialog(3);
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

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section's heading, divider and text are shown only when that field is non-empty,
		// otherwise all three are hidden. The title falls back to a "no title" string.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position once the layout is done.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio239664.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Picks a loader for the pending item. A live stream is queried with MetadataTask
			// unless its URI is the last bad one, in which case the empty info is shown at once. A
			// bundled asset goes to AssetInfoTask, and anything else to FileInfoLoader. Each
			// loader reports through a listener that ends in showTrackInfo or an error runnable.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						this.pendingTrackInfoItem = item;
						final MetadataTask.LoadListener listener = new Audio239664_TrackInfoLoadListener(this, item);
						final MetadataTask task = new MetadataTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.pendingTrackInfoItem = item;
				final MetadataListener listener = new Audio239664_TrackInfoMetadataListener(this, item);
				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(listener);
					this.trackInfoTask = task;
					try {
						final String uri = item.uri;
						final String folderPath = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
						// The asset path is prefixed with the playlist folder when one is set:
						// folder "audio" and uri "a.mp3" open "audio/a.mp3".
						final String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					} catch (final IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio239664_TrackInfoErrorRunnable(this, item));
						}
						return;
					}
				}
				final FileInfoLoader task = new FileInfoLoader(listener);
				this.trackInfoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}
			// With no pending item the progress dialog closes and a toast says the track info
			// could not be had; it is posted because this runs while the dialog is being prepared.
			if (this.handler != null) {
				this.handler.post(new Audio239664_UnableToGetTrackInfoRunnable(this));
			}
			Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Resumes the ringtone chain after the system settings screen closes. With write access
		// now granted and a pending request, it moves on to the storage permission; otherwise the
		// pending request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
					requestStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
				}
			} else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
	 * hides the ringtone option.
	 */
	private boolean hasPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks each precondition in turn and shows a toast for the first that fails: mounted
	 * external storage, a playlist, a valid item, not a live stream, and telephony for the
	 * ringtone type. It then hands the item, the playlist folder and the type to
	 * SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtone(final int index, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.currentPlaylist != null) {
				final AudioItem item;
				if (this.currentPlaylist.isValidIndex(index)) {
					item = this.currentPlaylist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Callers pass only the three RingtoneManager types. Any other value throws.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private boolean retainingInstance;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	volatile String lastBadHtml;
	/**
	 * The running metadata lookup. It is cancelled by onDestroy or by cancelling the progress
	 * dialog, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Set when the animation was requested before the menu existed. onCreateOptionsMenu reads it
	 * and saved instance state preserves it.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Shows progress by expanding the refresh item's action view. If the menu is not built yet,
	 * the request is deferred through startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			// Mark our activity to start the progress animation when options menu is ready.
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	private boolean playlistExpandable;
	private Playlist currentPlaylist;

	boolean showingTrackInfo;

	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
	 * stores the playback state name and current index. commit writes synchronously, so the values
	 * are on disk before the activity may be killed.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.currentPlaylist != null) {
						editor.putString("playerState", this.currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The manager reuses the saved file when it is younger than maxAgeMillis. A 0 forces the
	 * not-loaded path and so an expansion.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.action.LOAD", null, this, Audio239664_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239664_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist goes through the manager's static field, because the intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239664.PlaylistManager.action.SAVE", null, this, Audio239664_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239664_playlist.json");
		Audio239664_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
		startService(intent);
	}

	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private TrackInfoTask cacheStatusHelper;

	private Toast toast = null;
	/**
	 * Initial tint, replaced by applyThemeColor when the toolbar theme attribute resolves.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBinding is true from bindService until onStop. onServiceConnected sets serviceBound
	 * but leaves serviceBinding as it is.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * With these starting values the context menu offers share but not ringtone, notification or
	 * alarm.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private boolean titleBlinkOn = false;

	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * Advances the seek bar and clock from the service position and reposts itself every 1000 ms
	 * while playing. It stops when the service or seek bar is gone or playback stops. A position
	 * of -1 shows "0:00", and the seek bar clamps -1 to its minimum.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio239664.this.audioService == null) {
				return;
			}

			if (Audio239664.this.seekBar == null) {
				return;
			}

			final int position = Audio239664.this.audioService.getPosition();
			if (position != -1) {
				Audio239664.this.seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			} else {
				Audio239664.this.seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (Audio239664.this.audioService.isPlaying()) {
				Audio239664.this.seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Formats an item into the "listening to" string. Example: title "Track", artist "Reader",
	 * album "Set" gives "Track (Reader, Set)". A remote item then gets a space and its URI. An
	 * item without a title falls back to its URI, and a null item gives the format with empty
	 * text.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String trackText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackText = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				trackText = item.uri;
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.currentPlaylist);
					this.audioService.startPosition = 0;
					// Plays the playlist's current index, or 0 when there is no playlist, after
					// making the service hold this playlist.
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio239664_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239664");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise they only move the local index and redraw, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.currentPlaylist != null) {
					this.currentPlaylist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.currentPlaylist != null) {
					this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes with a toast. The repeat button
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Brings the seek bar, clock, title and play button in line with the service. The seek bar is
	 * looked up on every call, since onStop nulls it. Without a service on this playlist
	 * everything resets to "no track". Otherwise the maximum becomes the track duration, the
	 * position is applied, and the progress updater is queued for one second later while playing.
	 */
	private void updateControls() {
		this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				setPlayButtonState(false);
				// Show "no track".
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();

				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The service title replaces the current one only when no view is cached or the
				// title still reads "no track", so a shown error text is not overwritten.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				if (position != -1) {
					this.seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int maxProgress = this.audioService.getDuration();
				if (maxProgress != -1) {
					setTotalTime(TimeFormat.format(maxProgress));
				} else {
					setTotalTime("0:00");
				}
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				this.seekBar.setProgress(0);
			}

			// Only user drags seek, and only while the service plays this playlist. Otherwise just
			// the clock follows the thumb.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if (fromUser && Audio239664.this.audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							Audio239664.this.audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			setPlayButtonState(this.audioService.isPlaying());
		}
	}

	/**
	 * Pause is shown and play hidden only when playing and the service is on this playlist. In
	 * every other case play is shown.
	 */
	private void setPlayButtonState(final boolean isPlaying) {
		final boolean isCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isCurrentPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isCurrentPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores it under
	 * "REPEAT_MODE". Menu callers pass null text, so no toast appears.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.currentPlaylist != null) {
			this.currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on both playlists and reshuffles on SHUFFLE. The service's playlist is
	 * shuffled separately only when it is not the same playlist as currentPlaylist, or when there
	 * is no current playlist. The mode is stored under "PLAYLIST_MODE".
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.currentPlaylist.shuffle();
			}
		}
		if (this.audioService != null) {
			final Playlist playlist = this.audioService.getPlaylist();
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist != null ? !playlist.isSamePlaylist(this.currentPlaylist) : true)) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The stored name decides, with OFF as the default. Enum.valueOf throws on a name that is no
	 * longer a constant. The playlist, service and OFF fallbacks apply only when no preferences
	 * object is returned.
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.currentPlaylist != null) {
				repeatMode = this.currentPlaylist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		final SharedPreferences sharedPrefs = getPrefs();
		if (sharedPrefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (this.currentPlaylist != null) {
				playlistMode = this.currentPlaylist.shuffleMode;
			} else if (this.audioService != null) {
				playlistMode = this.audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private SharedPreferences getPrefs() {
		// Repeat and shuffle are kept in a named preference file, apart from getPreferences(MODE_PRIVATE)
		// used for list position.
		return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing toasts.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private void setTotalTime(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = ((TextView)findViewById(R.id.time_total));
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so later comparisons see the
	 * latest text.
	 */
	private void setTrackTitle(final String text) {
		this.statusText = text;

		if (this.trackTitleView == null) {
			this.trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary tint. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the primary tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE changes only the tint and keeps the current icon.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Restarts the blinker and makes the clock visible. Both need the cached clock view.
	 */
	private void resetTitleBlink() {
		if (this.titleBlinker != null && this.currentTimeView != null) {
			this.titleBlinker.start();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopTitleBlink() {
		if (this.titleBlinker != null) {
			this.titleBlinker.stop();
		}
	}

	// Blinks the current time while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Audio239664.this.currentTimeView != null) {
				if (Audio239664.this.titleBlinkOn) {
					Audio239664.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio239664.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio239664.this.titleBlinkOn = !Audio239664.this.titleBlinkOn;
			}
		}
	});

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with current playback. It reports whether anything changed so the rows can redraw. activity
	 * must be set before execute, and isCancelled is checked on each item.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio239664 activity;

		@Override
		protected Boolean doInBackground(final Object[] params) {
			boolean needAdapterUpdate = false;

			if (this.activity.currentPlaylist == null || this.activity.cacheService == null) {
				if (this.activity.currentPlaylist != null) {
					final AudioCacheService cacheService = this.activity.cacheService;
				}
				return needAdapterUpdate;
			}

			// Sync the playlist items with the cache service.
			final boolean keepDownloads = CacheSettings.isCacheEnabled();
			final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			if (this.activity.audioService != null) {
				final boolean isPlayingCurrentPlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
				// An empty item stands in when another playlist is playing, so isSameAs matches no
				// row.
				final AudioItem currentItem = isPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				final int cachePlaylistSize = this.activity.currentPlaylist.size();
				for (int i = 0; i < cachePlaylistSize; i++) {
					if (this.isCancelled()) {
						break;
					}

					// Check the item's status.
					final AudioItem item = this.activity.currentPlaylist.getItem(i);
					if (item == null) {
						continue;
					}
					final String itemUri = item.uri;
					final boolean isCurrentItem = item.isSameAs(currentItem);
					if (this.activity.cacheService.isReady(itemUri)) {
						final CacheItem cacheItem = this.activity.cacheService.getItem(itemUri);
						// A downloaded flag is cleared when caching is off or the file is gone. A
						// DOWNLOADED state without the flag is promoted when the file is present
						// and caching is on, and reset to NONE otherwise.
						if (cacheItem.downloaded) {
							if (!keepDownloads || !this.activity.hasCachedFile(cacheItem.fileName)) {
								this.activity.cacheService.setDownloaded(itemUri, false);
								needAdapterUpdate = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (keepDownloads && this.activity.hasCachedFile(cacheItem.fileName)) {
								this.activity.cacheService.setDownloaded(itemUri, true);
							} else {
								this.activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
							}
							needAdapterUpdate = true;
						}

						final CacheItem.CacheState cacheState = cacheItem.state;
						// With auto-download on, queued items that have a source and are not live
						// streams are requested.
						if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.hasSource() && !item.type.isLiveStream()) {
								this.activity.cacheService.requestDownload(item.uri);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							// A row still marked playing or streaming that is not the current
							// track is set to STOPPED.
							if (!isPlayingCurrentPlaylist || !isCurrentItem) {
								// Update status from playing to stopped.
								this.activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
								needAdapterUpdate = true;
							}
						}
					}
					// The current track's state is copied from the service: streaming, playing or
					// paused.
					if (isPlayingCurrentPlaylist && isCurrentItem) {
						// Update status of current track to streaming, playing, or paused.
						if (this.activity.audioService.isPlaying()) {
							if (this.activity.audioService.isStreaming()) {
								this.activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
							} else {
								this.activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
							}
							needAdapterUpdate = true;
						} else if (this.activity.audioService.isPaused()) {
							this.activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
							needAdapterUpdate = true;
						}
					}
				}
			} else {
				// The audio service is not connected, so no need to deal with playing, streaming, or paused status.
				final int cachePlaylistSize = this.activity.currentPlaylist.size();
				for (int i = 0; i < cachePlaylistSize; i++) {
					if (this.isCancelled()) {
						break;
					}

					// Check the item's status.
					final AudioItem item = this.activity.currentPlaylist.getItem(i);
					if (item == null) {
						continue;
					}
					final String itemUri = item.uri;
					if (this.activity.cacheService.isReady(itemUri)) {
						final CacheItem cacheItem = this.activity.cacheService.getItem(itemUri);
						if (cacheItem.downloaded) {
							if (!keepDownloads || !this.activity.hasCachedFile(cacheItem.fileName)) {
								this.activity.cacheService.setDownloaded(itemUri, false);
								needAdapterUpdate = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (keepDownloads && this.activity.hasCachedFile(cacheItem.fileName)) {
								this.activity.cacheService.setDownloaded(itemUri, true);
							} else {
								this.activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
							}
							needAdapterUpdate = true;
						}
					}
				}
			}

			return new Boolean(needAdapterUpdate);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Runs on the UI thread and redraws only when the task was not cancelled and something
			// changed.
			if (!this.isCancelled() && result && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Takes a cache file name, despite the parameter name, and tests whether the file exists at
	 * the path the cache service gives for it.
	 */
	private boolean hasCachedFile(final String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
	}

	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * Hands destinationPlaylist to the service after carrying over the current track. If the
	 * service holds a different, non-matching playlist, the method returns early and the service
	 * keeps its playlist. Otherwise the source index is kept when its item is the one playing. If
	 * not, the playing item is looked up in the destination, first by item and then by URI, and a
	 * valid index becomes current. The service's playback state is copied, and the service
	 * restarts from position 0.
	 */
	private void syncPlaylist(final Playlist destinationPlaylist) {
		if (this.audioService == null || destinationPlaylist == null) {
			return;
		}

		final Playlist sourcePlaylist = this.audioService.getPlaylist();
		if (sourcePlaylist != null) {
			Playlist.checkState();
			if (!sourcePlaylist.equals(this.currentPlaylist)) {
				// Only carry the selection over when the source playlist matches the destination playlist.
				if (!sourcePlaylist.isSamePlaylist(destinationPlaylist)) {
					return;
				}
				int sourceIndex = sourcePlaylist.getCurrentIndex();
				if (sourceIndex == -1 || !AudioItem.areSame(sourcePlaylist.getItem(sourceIndex), this.audioService.getCurrentItem())) {
					// Try to get the index from the item currently playing.
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null) {
						sourceIndex = destinationPlaylist.indexOf(currentItem);
						if (sourceIndex == -1) {
							sourceIndex = destinationPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						sourceIndex = -1;
					}
				}
				if (destinationPlaylist.isValidIndex(sourceIndex)) {
					destinationPlaylist.setCurrentIndex(sourceIndex);
				}
			}
			destinationPlaylist.playbackState = this.audioService.getState();
		}

		this.audioService.setPlaylist(destinationPlaylist);
		this.audioService.startPosition = 0;
	}
}
