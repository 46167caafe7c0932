/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, while playback itself runs in AudioService so it can outlive the activity. onStart
 * binds AudioService and AudioCacheService and registers three local broadcast receivers, and
 * onStop unbinds and unregisters them all. Commands go to the services as started intents built
 * from the service's own action strings. State comes back through the receivers and the
 * ServiceConnection callbacks, which mostly end in updateUi and setPlayControls. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved as a
 * JSON file by Audio41029_PlaylistManager, whose broadcasts replace the playlist field; shuffle
 * and repeat modes live in a shared preferences file and override any mode stored with a playlist.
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

import java.io.File;
import java.io.IOException;

/**
 * Plays audio - activity that uses {@link AudioService} so the audio will
 * continue playing even when the activity is stopped, paused, restarted, or
 * destroyed.
 */
public class Audio41029 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{

	// Activity helper:
	private static boolean initialized_ = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isActivityEnabled asks
	 * it with the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Last background color given to applyColors(int, int); a value of -1 there leaves both this
	 * field and the controls' background untouched.
	 */
	private int backgroundColor;

    /**
     * Read only when share text comes out empty, as the index handed to TrackNames.getName for a
     * fallback title.
     */
    int trackIndex = -1;
    // Properties to save across activity instances:
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for the Parcelable AudioItem whose info was being fetched; on restore its
     * presence alone marks track info as pending, which changes how onCreate loads the playlist.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastInvalidUrl, so a URL already found invalid is not tried again after
     * recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Bundle keys for the deferred spinner flag, the refresh-action flag and whether the playlist
     * is expandable; onCreate reads all three back.
     */
    private static final String START_PROGRESS_ON_RESUME = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Bundle key for statusText; onCreate passes the restored value to showTitle so the title
     * survives rotation.
     */
    private static final String SAVED_STATUS = "StatusText";

    // Properties to remember if we're waiting for permissions:
    private int pendingType = -1;
    /**
     * pendingType holds 1 (ringtone), 2 (notification) or 3 (alarm) and pendingTrack the row
     * position while a permission answer is awaited; -1 means nothing is pending. The type doubles
     * as the permission request code.
     */
    private int pendingTrack = -1;

    // Type of player to use:
    private PlayerType playerType = PlayerType.STREAM;

    // Used to show toast messages:
    private Toast toast = null;

    /**
     * Both start at the same fixed value until applyColors replaces them; accentColor tints the
     * main controls and text, dimColor the inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;

    /**
     * serviceConnected is set by onServiceConnected, serviceBindRequested as soon as bindService
     * is called; onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still pending at stop is released too.
     */
    private boolean serviceConnected = false;    // audio service is connected
	private boolean serviceBindRequested = false;

    /**
     * These flags gate the ringtone, notification, alarm and share rows added in
     * onCreateItemContextMenu and are checked again in onContextItemSelected; the first three
     * start false.
     */
    private boolean canSetRingtone = false;    // can set ringtone
    private boolean canSetNotification = false; // can set notification sound
    private boolean canSetAlarm = false;    // can set alarm sound
    private boolean canShare = true;   // can share track
    /**
     * When false, onCreateOptionsMenu removes the Share action instead of showing it in the action
     * bar.
     */
    private boolean showShareItem = true;   // can show Share...
    /**
     * Flipped on each blink tick; the tick shows the time view when this is true and hides it when
     * false, so two ticks make one blink.
     */
    private boolean blinkOn = false;   // if current time is visible
    /**
     * Created with the activity, so posted runnables run on the thread that built it; track info
     * results go through it before any dialog is touched.
     */
    private final Handler handler = new Handler();    // used to post actions
    /**
     * Scroll offset of the track info dialog: captured in onSaveInstanceState from the live scroll
     * view, restored in onCreate, reset to 0 for each new result and applied in onPrepareDialog.
     */
    int trackInfoScrollY;      // position to scroll to in track info dialog
    // Current android.view.Display rotation (set in onCreate):
    private int rotation = -1;
    /**
     * Row to start playing taken from the launch intent's "AutoPlayTrack" extra, or -1; whichever
     * of onServiceConnected and refreshList handles it first sets it back to -1 so it plays once.
     */
    private int autoPlayIndex = -1;

    // Contains which file we play and how far along playback has progressed:
	private Playlist playlist;

	// Cleared when the cache service disconnects:
	private TrackInfoTask infoLoader;

	// The current seek bar:
    private SeekBar seekBar;

	// Current time widget:
	private TextView currentTimeView;

	// Total time widget:
	private TextView totalTimeView;

	// Title widget:
	private TextView titleView;

    /**
     * setPlayControls keeps only one of these visible at a time; both may be null if the layout
     * lacks them and are looked up again lazily.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlaylistManagerReceiver playlistReceiver;  // receives playlist manager broadcasts

    // Track info shown in the track info dialog:
    String trackInfoTitle;
    /**
     * Strings shown in the track info dialog, set by populateTrackInfo, saved and restored through
     * the Bundle, and read by onPrepareDialog; a null or empty value hides that section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onSaveInstanceState can read the scroll
     * position and onPrepareDialog can fill the fields.
     */
    private View trackInfoView;               // view of track info

    // True if the track info dialog is displayed:
    boolean showingTrackInfo;

    // The last 7.html that was not valid so we don't keep checking it:
    volatile String lastInvalidUrl;

    // Audio item currently being fetched for track info (so we can show
	// info after activity recreate otherwise it's lost):
	AudioItem pendingItem;

    // Used to get current information about a file:
    TrackInfoTask infoTask;

    // Text shown in the title widget:
    private String statusText;

    // Service that plays audio:
    private AudioService audioService;

    // Used to catch status updates from the playback service:
	private AudioServiceReceiver audioReceiver;

	// Used to receive messages from the set ringtone service:
	private SetRingtoneReceiver ringtoneReceiver;

    // Service that downloads audio:
    private AudioCacheService cacheService;

	// Used to manage caching in a background thread:
	private CacheSyncTask cacheSyncTask;

	// Set when the activity is being recreated, cleared in onPause:
	private boolean retaining;

    // True if we should check for a new list of audio files:
    private boolean playlistExpandable;

    /**
     * Set in the cache connection's callbacks; onStop unbinds the cache service only when this is
     * true.
     */
    private boolean cacheBound;        // cache service is connected
    // True if we should select the first item in the list when the
    // audio service connects:
    private boolean selectFirstPending;
	/**
	 * playTrack, updateUi and the receivers call getAdapter on it without a null check, so
	 * onCreate must set it before any of them run.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

    // If true, start progress spinner on action bar menu item when available:
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also when the refresh action is
     * not shown; startRefresh defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;      // "Refresh" menu item

    // If true, show refresh action in action bar:
    private boolean needRefreshAction;

    /**
     * Local broadcasts reach only receivers in this app's process; all three receivers are
     * registered and unregistered through this one manager.
     */
    private LocalBroadcastManager broadcastManager;    // used to register receivers

    // Connection to the playback service:
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the app's ServiceBinder; serviceRef.get() may give null, and the calls
            // below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            // The UI is refreshed before the playlist reconciliation below and again through
            // playTrack when a track is auto-played.
            updateUi();
            logsProgress();
            // If the service is paused on this very playlist, the elapsed time starts blinking to
            // show the pause.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist wins when it is the same playlist, so the list
                // shows the service's current index and state; a null or empty one is replaced by
                // ours. A non-empty but different playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of a compatible playlist:
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(syncsCache());
                        syncsCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(syncsCache());
                }
                syncsCache();
                // A launch auto-play index takes priority over selecting the first row; both are
                // cleared here so a later reconnect does not restart playback.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    selectFirstPending = false;
                }
                else if (selectFirstPending) {
                    playTrack(0);
                    selectFirstPending = false;
                }
            }
            // Indicators are redrawn from the preference-backed modes whichever branch ran above.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    // Connection to the caching service:
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // Two data file names are passed in this order: the common one to selectFile, then
                // the one named after this activity to loadAndMerge.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio41029_cache.dat");
            }
            syncsCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
            syncsCache();
        }
    };

    // Blinks the current time display:
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Blink the current time:
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

    // Updates the seek bar and current time once a second while playing:
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each pass reads the service's position; -1 means it has none, and the time then
            // shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself one second later only while the service reports playing, so
                    // the loop ends by itself after a pause or stop and updateUi restarts it. It
                    // also ends once onStop nulls seekBar, since that pass skips the repost.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio41029.this.progressUpdater, 1000L);
                    }
                    return;
                }
                logsProgress();
            }
        }
    };

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isActivityEnabled() {
		// Asks the shared helper whether this activity is enabled, under the key "none".
		return activityHelper.isEnabled(this, "none");
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio41029_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Fetched first because onStart registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41029_activity_title);

		// Add controls if included from another module:
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// When the layout includes the controls stub it is inflated with music_controls; NO_ID
		// lets the inflated root keep its own ID, and a null result hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up controls:
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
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

		// Get recycler and layout manager:
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip measuring itself again when adapter contents
		// change; the layout manager is kept for scrolling and for savePosition.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

        // Restore property values:
        boolean showingPendingTrackInfo = false;
        // On recreation the flags, track info strings, title and pending item come back before the
        // playlist logic below, which depends on showingTrackInfo and the pending item.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            lastInvalidUrl = bundle.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showingPendingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(SAVED_STATUS);
            if (statusText != null) {
            	showTitle(statusText);
			}
            startProgressWhenReady = bundle.getBoolean(START_PROGRESS_ON_RESUME);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(IS_EXPANDABLE);
		}

        // Determine if we should immediately start playing a track:
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch with no Bundle, so rotating the screen does not
        // replay the track; -1 means no auto-play.
        if (intent != null && bundle == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }

        // Don't do the following if we're just waiting for another instance to
		// finish loading:
        selectFirstPending = false;
        // keepRestInactive becomes true when the track info dialog or its pending fetch is being
        // restored; it only changes the max age passed to loadPlaylist.
        boolean keepRestInactive = false;
        // When the playlist manager is already loading or expanding, this instance only waits for
        // its broadcasts instead of starting a second job.
        if (!Audio41029_PlaylistManager.isLoadingOrExpanding(this)) {
            if (showingTrackInfo || showingPendingTrackInfo) {
            	keepRestInactive = true;
			}
            // See if the playlist can be expanded:
            playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio41029_track_types,
					R.array.Audio41029_track_files);
            // An expandable playlist shows the refresh action and asks the manager to load the
            // saved JSON copy, with a max age of 0 while track info is restored and
            // DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise; the result arrives through
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(keepRestInactive ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            // Otherwise create the playlist from resources:
            else {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays, with the preference-backed shuffle and repeat modes and the class
                // name as its id, and bound to the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41029/playlist_351623_214224_41029";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio41029_track_files,
                        R.array.Audio41029_track_titles,
                        R.array.Audio41029_track_descriptions,
                        R.array.Audio41029_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                this.playlist = tracks.build();

				refreshList();
            }
        }
        // Another instance is loading or expanding the playlist:
        else {
            // On a fresh launch the expandable flag is computed here as well, since no Bundle
            // restores it; the spinner starts only if the manager is expanding rather than
            // loading.
            if (bundle == null) {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio41029_track_types,
            			R.array.Audio41029_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio41029_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

		// Adjust volume control:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads for this activity:
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get current rotation:
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// rotation keeps -1 when no default display is returned.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 takes the text color from the toolbar theme.
		applyColors(-1);
    }

    // Applies a font color to the controls (-1 uses the toolbar theme):
    private void applyColors(int color) {
		// -1 selects the toolbar theme's text color; if that theme attribute is missing,
		// accentColor keeps its previous value.
		if (color == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			accentColor = color;
		}
		// dimColor starts as accentColor and is replaced by the theme's secondary color, derived
		// from the accent, when the toolbar theme exists.
		dimColor = accentColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
		}
		// Apply color to controls:
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN paints the color only where the icon has pixels, so each icon keeps its shape
			// and takes the color whole.
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void applyColors(int backgroundColor, int overlayFontColor) {
		// -1 leaves the stored background and the controls' background as they are; the font color
		// is applied either way.
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.backgroundColor);
			}
		}
		applyColors(overlayFontColor);
	}

	// Gets analytics event name for module:
	private static String trackEventName() {
		// Yields "audio_event": "Audio" lowercased to "audio", followed by "_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Called when the activity becomes visible:
	@Override
    protected void onStart() {
        super.onStart();

        // The player type is read again from podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together, only when no playback bind is active or pending;
		// BIND_AUTO_CREATE creates a service that is not yet running. The START intent carries
		// PLAYER_TYPE 0.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent(
					"com.dalvitix.dev16.greekaudiobible.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Create receivers if necessary:
		if (audioReceiver == null) {
			// Filters which intents we listen to:
			IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiates receiver:
			audioReceiver = new AudioServiceReceiver();
			// Registers receiver:
			if (audioReceiver != null) {
				// Each of the three receivers is created and registered only when its field is
				// null, and onStop unregisters and nulls all three, so a start and stop cycle
				// never registers one twice.
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
            // Filters which intents we listen to:
			IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates receiver:
			ringtoneReceiver = new SetRingtoneReceiver();
            // Registers receiver:
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Receiver for playlist load/save/expand broadcasts:
		if (playlistReceiver == null) {
			// Filters which intents we listen to:
			IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiates receiver:
			playlistReceiver = new PlaylistManagerReceiver();
			// Registers receiver:
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws the controls from whatever service state is known; while audioService is still
		// null this shows the no-track state.
		updateUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        // Update the list if it needs to be updated:
        if (playlistExpandable) {
            // Reset ad pause flag:
            AdHelper.refresh();

            // Check the playlist manager's status:
			PlaylistStatus playlistStatus =
					Audio41029_PlaylistManager.getStatus(this);

            // Only an expandable playlist is checked on restart: status EXPANDED starts a new
            // expansion, SAVED reloads the JSON copy with a one-day max age, and any other status
            // changes nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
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

		// The scroll position, playback state and current index are written to this activity's
		// preferences on every pause.
		super.onPause();

        // Save current scroll position:
        savePosition();

		// retaining is set by onRetainCustomNonConfigurationInstance and cleared on every pause.
		retaining = false;
	}

	@Override
	public void refreshAds() {
		super.refreshAds();

		// Load ads for this activity:
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {

		super.onStop();

        // Save playlist if needed:
        if (playlistExpandable && !Audio41029_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding; expandPlaylist
            // asks for a save after its own expansion.
            savePlaylist();
        }

        // Stop caching sync task:
		if (cacheSyncTask != null) {
			// cancel(true) allows the worker thread to be interrupted; doInBackground also checks
			// isCancelled between rows.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from services:
		if (serviceConnected || serviceBindRequested) {
			// Unbinds after a successful connection and also a bind still pending at stop.
			unbindService(playbackConnection);
            serviceConnected = false;
			serviceBindRequested = false;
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
		// Views are dropped so updateUi and showTitle look them up again; a null seekBar also ends
		// the progress loop on its next pass.
		titleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears any deferred start.
		stopRefresh();
	}

	@Override
	protected void onDestroy() {

        // Stop track info task:
        if (infoTask != null) {
            // The track info task is cancelled and the pending item dropped, so no result targets
            // this destroyed activity; blinking stops before super.onDestroy.
            infoTask.cancel(true);
            infoTask = null;
        }
		pendingItem = null;

		audioService = null;
		stopBlink();

		super.onDestroy();
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save important properties:
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is saved only while a fetch is in progress; on restore a missing key yields
        // null.
        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(LAST_BAD_7_HTML, lastInvalidUrl);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_ON_RESUME, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(IS_EXPANDABLE, playlistExpandable);
        bundle.putString(SAVED_STATUS, statusText);
    }

    // Load important properties:
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Starts the service that expands the playlist:
    private void expandPlaylist() {
        // Gives the manager a playlist without tracks that carries path, load mode, modes and id,
        // and puts the resource array IDs and JSON file name in the intent so the service can fill
        // it; SAVE_AFTER_EXPANDING is true. The spinner runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent intent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.action.EXPAND",
				null,
                getApplicationContext(),
                Audio41029_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio41029/playlist_351623_214224_41029";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

        Audio41029_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio41029_track_files);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio41029_track_titles);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio41029_track_descriptions);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41029_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41029_playlist.json");
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

		startRefresh();
    }

    // Refreshes list contents:
	private void refreshList() {
		// Without a recycler nothing happens; the adapter is created on the first call, and later
		// calls only swap its playlist.
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio41029);
			recycler.setAdapter(adapter);
		}
		else {
			final PlaylistAdapter adapter =
					(PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the row saved under "listIndex" in this activity's own preferences, or to 0
		// when none is saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// A pending auto-play or first-row selection starts only when the service is stopped, or
		// paused on another playlist, and is dropped otherwise. For example, with the service
		// paused on this same playlist, autoPlayIndex 3 is cleared without playing, so the paused
		// track stays put.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				selectFirstPending = false;
			}
			else if (selectFirstPending) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
				selectFirstPending = false;
			}
		}
	}

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
        	return;
		}
        playTrack(position);
        trackEventName();
        getString(R.string.Audio41029_activity_title);
        Analytics.logEvent(
                "Audio",
                "Play",
                "Audio41029");
    }

	private void playTrack(int track) {
        // The current index moves even when the service is not bound, so the list selection
        // follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

		// The item is looked up through the adapter; without an item or a bound service nothing is
		// sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (item != null && audioService != null) {
			// The service gets this playlist and auto-play off, then a play intent with
			// TRACK_INDEX; starting the service, rather than only binding, keeps playback running
			// after the activity unbinds.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			intent.putExtra(
					"com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
					track);

			startService(intent);

			// A null titleView makes updateUi's title check pass, so the new now-playing text is
			// shown.
			titleView = null;

			// When not connected, the same play intent is also used to bind, and updateUi then
			// runs from onServiceConnected.
			if (!serviceConnected) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateUi();
			}
		}
	}

	private SharedPreferences prefs() {
		// Preferences file for shuffle and repeat modes, separate from getPreferences, which holds
		// this activity's scroll position and playback state.
		return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity",
				MODE_PRIVATE);
	}

	// Sets repeat mode for player and indicator, and saves it to preferences:
	private void setRepeatMode(
			Playlist.RepeatMode repeatMode,
			String toastMessage) {
		// Applies the mode to the service, this playlist and the indicator, then commits it under
		// "REPEAT_MODE" synchronously; a non-empty message is also shown as a toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Save to preferences:
		SharedPreferences preferences = prefs();
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(
						"REPEAT_MODE",
						repeatMode.name());
				preferencesEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Sets shuffle mode for player and indicator, and saves it to preferences:
	private void setShuffleMode(
			Playlist.ShuffleMode shuffleMode,
			String toastMessage) {
		// SHUFFLE reorders this playlist; the service's playlist gets the mode too and is shuffled
		// separately only when it is not equal to this one, so one list is not shuffled twice. The
		// mode is committed under "PLAYLIST_MODE".
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !p.equals(playlist) : true) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Save to preferences:
		SharedPreferences preferences = prefs();
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(
						"PLAYLIST_MODE",
						shuffleMode.name());
				preferencesEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Gets repeat mode from preferences, playlist, or player:
	private Playlist.RepeatMode getRepeatMode() {
		// Get preferences:
		Playlist.RepeatMode repeatMode = null;
		// Preferences decide first, defaulting to OFF when nothing is stored. valueOf returns a
		// constant or throws on an unknown name, so the playlist and service fallbacks below run
		// only when prefs() returns null.
		SharedPreferences preferences = prefs();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString(
							"REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Gets shuffle mode from preferences, playlist, or player:
	private Playlist.ShuffleMode getShuffleMode() {
		// Get preferences:
		Playlist.ShuffleMode shuffleMode = null;
		// Same order as getRepeatMode: preferences with SEQUENTIAL as default, and the fallbacks
		// only when prefs() returns null.
		SharedPreferences preferences = prefs();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString(
							"PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Saves the current scroll position to the preferences:
	private void savePosition() {
		// Stores the first fully visible row, or 0 when none is fully visible. For example, with
		// row 4 partly scrolled off and row 5 whole, 5 is saved and refreshList scrolls there next
		// time.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs =
					getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					// The playback state name and current index are saved alongside only when a
					// playlist exists.
					if (playlist != null) {
						prefsEditor.putString(
								"playerState",
								playlist.playbackState.name());
						prefsEditor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown in the bar when room allows, with a share icon; otherwise it is
        // removed from the menu.
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured here, and a spinner requested before the menu existed starts
        // now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes each time the menu opens:
        // SEQUENTIAL checks shuffle-off and any other mode shuffle-on; repeat checks off unless
        // the mode is ONE_TRACK or ALL_TRACKS.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
					default:
						break;
				}

                MenuItem subMenuItem = repeatMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Kick off an expansion:
                savePosition();
                // The position is saved first so refreshList can scroll back to it once the
                // expanded list replaces the current one.
                expandPlaylist();
                trackEventName();
                getString(R.string.Audio41029_activity_title);
                Analytics.logEvent(
                        "Audio",
                        "Refresh",
                        "Audio41029");
                Analytics.logAction(
                        "Audio",
                        "Refresh",
                        null);
                handled = true;
                break;
            case R.id.share:
                String s = "";
                // Share text prefers the service's now-playing text, skipped when empty or the
                // no-track placeholder, with the URI added for remote items; without a service
                // track it describes the playlist's current item; if both give nothing, a generic
                // listening-to line is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (s.length() > 0) {
                                s = s + " ";
                            }
                            s = s + currentItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        s = describeItem(playlist.getCurrentItem());
                    }
                }
                if (s.length() == 0) {
                    String title = TrackNames.getName(this, trackIndex);
                    s = getString(R.string.listening_to, title);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(sendIntent);
                handled = true;
                break;

            // Repeat entries count as handled only when a playlist exists; otherwise the base
            // class gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            // Shuffle entries change the mode but leave handled false, so the item is also passed
            // to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop goes to the service as a started intent; the item counts as handled even
                // when no service is bound.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

	// Returns true if currently playing items are from currently loaded playlist:
	private boolean isPlayingPlaylist() {
		// True only when both sides exist and the service's playlist is the same playlist as the
		// one loaded here.
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each added item carries the row position as its ID and an action code as its group: 6
		// track info, 1 ringtone (phone devices only), 2 notification, 3 alarm, 4 share. Nothing
		// is added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			// Add options for item:
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item ID is the row position set when the menu was built; -1 goes to the base class.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            case 1:
                // Set ringtone:
                if (canSetRingtone) {
                    // Setting a sound needs write-settings access first; if it is missing the user
                    // is sent to the system screen, and onActivityResult resumes through
                    // requestRingtone.
                    if (canWriteSettings()) {
                        requestRingtone(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                // Set notification sound:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtone(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                // Set alarm sound:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtone(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                // Tell a friend:
                if (canShare) {
                    // Share text describes the chosen row, falling back to a generic line; a
                    // missing playlist or item shows an error toast instead.
                    Intent tellFriendIntent = null;
					if (playlist != null){
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String s = describeItem(item);
							if (s.length() == 0) {
								String title = TrackNames.getName(this, trackIndex);
								s = getString(R.string.listening_to, title);
							}
							tellFriendIntent = new Intent();
							tellFriendIntent.setAction(Intent.ACTION_SEND);
							tellFriendIntent.setType("text/plain");
							tellFriendIntent.putExtra(Intent.EXTRA_TEXT, s);
						}
						else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(
								this, R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
                    if (tellFriendIntent != null) {
                        startActivity(tellFriendIntent);
                    }
                }
                break;

            // Play the selected track:
            case 15:
                playTrack(position);
                trackEventName();
                getString(R.string.Audio41029_activity_title);
                Analytics.logEvent(
                        "Audio",
                        "Play",
                        "Audio41029");
                break;

            // Play the selected track:
            case 14:
                playTrack(position);
                trackEventName();
                getString(R.string.Audio41029_activity_title);
                Analytics.logEvent(
                        "Audio",
                        "Play",
                        "Audio41029");
                break;

            // Download and play:
            case 11:
                // Download and play applies only to remote, non-live items. A PLAY intent for this
                // row, carrying playlist id, manager prefix, title and a nested PendingIntent that
                // reloads the saved JSON playlist, is wrapped in a PendingIntent and given to the
                // download as its auto-play intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int pendingRequestId = IdGenerator.next();
                        Playlist play = playlist;
                        String title = item.title;
                        Intent service = new Intent(
                                "com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        service.putExtra(
                                "com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                                position);
                        service.putExtra(
                                "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE",
                                0);
                        if (play != null) {
                            service.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
                                    play.id);
                        }
                        service.putExtra(
                                "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41029_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            service.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.extra.TITLE",
                                    title);
                        }
						Intent loadIntent = Audio41029_PlaylistManager.createLoadIntent(this,
								"Audio41029_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // Android does not match it to an earlier one for the same service and
                        // reuse that.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0);
                        service.putExtra(
                                "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                pendingRequestId,
                                service,
                                0);
                        if (pendingIntent != null) {
                            // Start playing track when it's downloaded:
                            if (cacheService != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // a DOWNLOAD intent with the same URI and auto-play PendingIntent
                                // starts it.
                                cacheService.startDownload(
                                        item.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            }
                            else {
                                Intent cacheIntent =
                                        new Intent(
                                                "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                        item.uri);
                                cacheIntent.putExtra(
                                        "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            trackEventName();
                            getString(R.string.Audio41029_activity_title);
                            Analytics.logEvent(
                                    "Audio",
                                    "Play",
                                    "Audio41029");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only:
            case 12:
                // Download only: the same remote, non-live check, with AUTOPLAY false and no play
                // intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(item.uri);
                        }
                        else {
                            Intent cacheIntent =
                                    new Intent(
                                            "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                    item.uri);
                            cacheIntent.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancel download:
            case 13:
                // Cancelling needs a bound cache service; without one this choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Track info:
            case 6:
                // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog
                // starts the matching info task.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
						pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Pause the selected track if it is current:
            case 16:
                // Pause applies only when the row is the current track of the playlist the service
                // is playing; other rows are ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // Stop the selected track if it is current:
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // Start the selected track over from the beginning:
            case 18:
                // For the current track the service seeks to 0 and the stored progress is zeroed;
                // for any other row only the stored progress is zeroed, which needs the cache
                // service. The list is redrawn only if something was reset.
                boolean updateList = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updateList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        updateList = true;
                    }
                }
                if (updateList) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Remove from cache:
            case 19:
                // Deletes the cached file directly when the service is bound, else through a
                // DELETE intent to the cache service.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.uri);
                        }
                        else {
                            Intent removeIntent =
                                    new Intent(
                                            "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            removeIntent.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                    item.uri);
                            startService(removeIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    // Request or set ringtone depending on permissions:
    private void requestRingtone(int type, int position) {
        // The pending type and row are stored first so the permission callbacks know what to set.
        // The type (1, 2 or 3) is also the permission request code, matching the cases in
        // onRequestPermissionsResult.
        pendingType = type;
        pendingTrack = position;
        boolean hasWriteStoragePermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasWriteStoragePermission) {
            // When Android says a rationale is due, a dialog explains first; OK requests the
            // permission, while Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Create and show ask user dialog:
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog,
                                                          int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio41029.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType);
                                        break;
                                    default:
                                        // If not ok, clear the pending request:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            }
            else {
                // Request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Set ringtone:
            switch (type) {
                // With storage permission already granted, the type maps straight to a
                // RingtoneManager type and the pending request is cleared.
                case 1:
                    setAs(
                            position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAs(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAs(position, RingtoneManager.TYPE_ALARM);
                    break;
				default:
					break;
			}
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    // Displays a dialog asking for permission:
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Receives permission answers:
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 set the pending row as ringtone, notification or alarm sound when the first
        // result is granted; a cancelled request gives empty arrays. The pending request is
        // cleared after every answer, whatever the code.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Ringtone permission granted:
                    setAs(
                            pendingTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Notification sound permission granted:
                    setAs(
                            pendingTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Alarm sound permission granted:
                    setAs(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    // Asks the user to allow writing system settings:
    private void requestWriteSettings(int type, int position) {
        // Asks before leaving for the system write-settings screen; OK opens it with request code
        // 50, which onActivityResult checks.
        pendingType = type;
        pendingTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog,
                                                  int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app.
                                intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    // True if user can write system settings:
    private boolean canWriteSettings() {
        boolean permission = true;
        // Before Android 6.0 (API 23) there is no runtime check, so writing settings counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    //region Track info
    // Shows track info in a dialog once all info is gathered:
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo shoutcastInfo) {
        // Clears the task and pending item at once, then does all dialog work in a runnable posted
        // to the handler.
        infoTask = null;
		pendingItem = null;
        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Show information about the current track:
                    removeDialog(3);
                    // The progress dialog has just been removed; the strings are filled, the
                    // scroll goes back to the top and dialog 2 opens. The logged label depends on
                    // whether the URL differs from lastInvalidUrl.
                    populateTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewUrl(item.uri)) {
                        Analytics.logAction(
                                "Audio",
                                "Show Track Info",
                                "Valid 7.html");
                    }
                    else {
                        Analytics.logAction(
                                "Audio",
                                "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to the last invalid 7.html URL.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastInvalidUrl);
    }

    //endregion Track info

    //region Dialog methods
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
        // fetched; any other ID goes to the base class.
        switch (id) {
            case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
						// Closing or cancelling clears showingTrackInfo, so onSaveInstanceState
						// stops recording it as showing and onPrepareDialog leaves the fields
						// alone.
						showingTrackInfo = false;
                    }

                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
						getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
						// Cancelling the progress stops the running task and forgets the item,
						// then removes the dialog so the next showDialog(3) builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							Audio41029.this.removeDialog(3);
						}
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Populates a dynamic dialog before it is shown:
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section below is shown only when its string is non-empty, and its heading,
                // divider line and text are hidden together otherwise; an empty title shows a
                // placeholder instead.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            }
                            else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
							if (textView != null) {
								textView.setVisibility(View.GONE);
                            }
                        }
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)
								trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
							if (textView != null) {
								textView.setVisibility(View.GONE);
                            }
                        }
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)
								trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
							if (textView != null) {
								textView.setVisibility(View.GONE);
                            }
                        }
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
							if (textView != null) {
								textView.setVisibility(View.GONE);
                            }
                        }
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)
								trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after the dialog has laid out
								// its text.
								final ScrollView scroll =
										(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									scroll.post(new Runnable() {
										@Override public void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
							if (textView != null) {
								textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

			case 3:
				// The info source depends on the item: a live stream downloads metadata unless its
				// URL was already found invalid, which shows empty info at once; an asset is read
				// through a file descriptor; any other item is read from its URI.
				final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Download info for stream item:
                        if (isNewUrl(item.uri)) {
							pendingItem = item;
                            MetadataTask task = new MetadataTask(new Audio41029_DownloadTrackInfoListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    // Read info for a file item:
                    else {
						pendingItem = item;
                        MetadataListener listener = new Audio41029_MetadataTrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;

							try {
								String path = item.uri;
								// Assets sit under the playlist's folder when it has one; for
								// folder "audio" and URI "a.mp3" the path is "audio/a.mp3".
								final String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor fd = getAssets().openFd(path);
								task.execute(fd);
							}
							catch (IOException e) {
								// If the asset cannot be opened, the task and pending item are
								// dropped and an error runnable for this item is posted to the
								// handler.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
                                if (handler != null) {
									handler.post(new Audio41029_TrackInfoErrorRunnable(this, item));
                                }
							}
							// Leaves the switch so the file loader below is not also started for
							// an asset.
							break;
						}
						FileInfoLoader task = new FileInfoLoader(listener);
						infoTask = task;
						task.execute(item.uri);
                    }
                }
                else {
                    // A missing pending item, for example after a cancel, closes the progress
                    // dialog and a toast says the track info could not be had.
                    if (handler != null) {
                        handler.post(new Audio41029_UnableToGetInfoRunnable(this));
                    }
                    Analytics.logAction("Audio",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;

			default:
				break;
        }
    }
    //endregion Dialog methods

    //region Write Settings methods
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Check which request we're responding to
        if (requestCode == 50) {
            // resultCode is not used; permission is checked again, and only a grant resumes the
            // pending request, while a refusal clears it.
            if (canWriteSettings()) {
                // The user granted write settings permission.
                if (pendingType != -1 && pendingTrack != -1) {
                    requestRingtone(pendingType, pendingTrack);
                }
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion Write Settings methods

    //region Ringtone methods
    // True if we can set a ringtone (is a phone device):
    private boolean isPhoneDevice() {
        // A device without a telephony manager is treated as a phone; otherwise any phone type but
        // PHONE_TYPE_NONE counts.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Sets track as a ringtone, alarm, or notification sound depending on type
	// value:
	private void setAs(
			int position,
			int type) {
		// Requires mounted external storage, a playlist and a valid row. Live streams, and
		// ringtones on devices without a phone, are refused with a toast; otherwise
		// SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
		final String state = Environment.getExternalStorageState();
		String typeName = null;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						typeName = typeName(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG)
									.show();
						}
						else {

							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			typeName = typeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeName(int type) {
		String typeName = null;
		switch (type) {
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
	//endregion Ringtone methods

	// Get description of an AudioItem:
	private String describeItem(AudioItem item) {
		// With a title, non-empty album, artist and year follow in parentheses separated by
		// commas, and remote items add their URI; without a title only the URI is used. For title
		// "T", album "A" and year "1990" the text is "T (A, 1990)". The result always goes through
		// the listening_to format, even for a null item.
		String s = "";
		if (item != null) {
			String p = item.title;
			if (p != null && p.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					p += " (";
					if (hasAlbum) {
						p += album;
						if (hasArtist) {
							p += ", " + artist;
						}
						if (hasYear) {
							p += ", " + year;
						}
					}
					else if (hasArtist) {
						p += artist;
						if (hasYear) {
							p += ", " + year;
						}
					}
					else if (hasYear) {
						p += year;
					}
					p += ")";
				}
				if (item.isRemote()) {
					if (p.length() > 0) {
						p += " ";
					}
					p += item.uri;
				}
			}
			else {
				p = "";
				String url = item.uri;
				if (url != null && url.length() > 0) {
					p = item.uri;
				}
			}
			s = p;
		}
		s = getString(R.string.listening_to, s);
		return s;
	}

	//region Control button methods
    // Called when buttons are clicked:
    @Override public void onClick(View view) {
    	if (view == null) {
    		return;
		}
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts it at the current index, or at 0
            // without a playlist, with PLAYER_TYPE 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                trackEventName();
                getString(R.string.Audio41029_activity_title);
                Analytics.logEvent(
                        "Audio",
                        "Play",
                        "Audio41029");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            // If playlist is current, ask audio service to go to prev
            // track:
            if (isPlayingPlaylist()) {
                // Previous and next go through the service only while it plays this playlist;
                // otherwise the selection moves locally and the list is redrawn without starting
                // playback.
                Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            // Otherwise, make the previous track current in the
			// playlist:
            else {
                if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // If playlist is current, ask audio service to go to next
            // track:
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            // Otherwise, make the next track current in the playlist:
            else {
                if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        // Change shuffle mode if tapped:
        else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each change with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
        }

        // Change repeat mode if tapped:
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
    //endregion Control button methods

    //region Progress methods
    // Starts the progress indicator on the refresh menu item:
    private void startRefresh() {
        // Expanding the refresh item's action view shows the progress; if the menu is not built
        // yet, the request waits in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
        else {
            startProgressWhenReady = true;
        }
    }

    // Stops the progress indicator on the refresh menu item:
    private void stopRefresh() {
        if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
        startProgressWhenReady = false;
    }
    //endregion Progress methods

    //region UI methods
    // Update the entire UI:
    private void updateUi() {
		// seekBar is looked up on every call because onStop drops it. Controls are live only while
		// the service plays this playlist; otherwise they reset to zero times, the no-track title
		// and a stopped blink.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's maximum is the duration, so progress values and seek targets use
					// the service's position units.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached or the status is
					// null or the no-track placeholder, so a message already shown, such as an
					// error, stays.
					if (titleView == null|| statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						showTitle(audioService.getNowPlayingText());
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
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTime(TimeFormat.format(dur));
					}
					else {
						setTotalTime("0:00");
					}
					// Starts the once-a-second update loop when playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call; only user drags seek, and only while this
				// playlist is still the one playing, though the time text follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
				});

				setPlayControls(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				showTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Starts service to load the playlist if it is older than the given age:
	private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to LOAD the JSON file, passing the age limit as MAX_AGE_MILLISECS; the
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
        // expansion.
        Intent intent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.action.LOAD",
				null,
                this,
                Audio41029_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41029_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
	}

    // Starts service to save the playlist in JSON format:
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.action.SAVE",
				null,
                this,
                Audio41029_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41029_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent starts; the
        // intent itself carries only the file name.
        Audio41029_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	// Shows/hides play/pause buttons:
	private void setPlayControls(boolean playing) {
		// Pause shows only while playing with the service on this playlist; play shows in every
		// other case.
		boolean playingItems = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingItems) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingItems) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Updates the shuffle indicator:
	private void updateShuffleIndicator(
			Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current icon and tints it with accentColor; any other mode restores
		// the shuffle icon in dimColor.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Updates the repeat indicator:
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF uses the plain repeat icon in dimColor, ONE_TRACK the repeat-one icon in
		// accentColor, and ALL_TRACKS the plain icon, whose last filter leaves it in accentColor.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Shows quick non-blocking message:
	private void showToast(String message) {
		// One Toast is reused, so quick repeated taps replace its text instead of queuing several
		// toasts.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Displays the total time:
	private void setTotalTime(String time) {
		// The view is found once and cached; a layout without it is tolerated.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Displays the current time elapsed:
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// Displays the title:
	private void showTitle(String title) {
		// statusText is kept even without a view, so onSaveInstanceState still saves the latest
		// title.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// Stops the blinking current time display:
	private void stopBlink() {
		// Stopping also forces the time visible so a blink cannot leave it hidden; nothing happens
		// before the time view is known.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// True if the cached file exists:
	private boolean isCachedFile(String url) {
		// True only for a non-empty key whose path from the cache service names an existing file;
		// false whenever the cache service is unbound.
		return cacheService != null &&
				url != null &&
				url.length() > 0 &&
				new File(cacheService.getPath(url)).exists();
	}

	// Fills in the track info from an AudioItem and ShoutcastInfo:
	private void populateTrackInfo(AudioItem item,
								   ShoutcastInfo info) {
		// Without stream info the dialog shows only the item title and no stream section. With it,
		// a song title follows the item title after a blank line, and five lines are built: online
		// or offline (non-zero status means online), current and unique listeners, peak, maximum
		// and bitrate. Artist, album and year are always cleared and the description comes from
		// the item.
		if (info == null || info == ShoutcastInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			StringBuilder sb = new StringBuilder(
					getString(info.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline))
					.append(nl)
					.append(getString(
							R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners))
					.append(nl)
					.append(getString(
							R.string.metadata_peak_listeners,
							info.peakListeners))
					.append(nl)
					.append(getString(
							R.string.metadata_max_listeners,
							info.maxListeners))
					.append(nl)
					.append(getString(
							R.string.metadata_bitrate,
							info.bitrate));
			trackInfoShoutcast = sb.toString();
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Sets seek bar and elapsed time to 0:
	private void resetSeekBar() {
		// Zeroes the bar, finding it first if needed, and the elapsed time.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Starts blinking the current time display:
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	//endregion UI methods

	// Hands a playlist to the audio service; when the service plays a
	// compatible list, keeps its current track selected:
	private void attachPlaylist(Playlist p) {
		// Nothing happens without a bound service or a list. A service without a list just gets p.
		// If its list equals the loaded playlist, only the playback state is copied. A different
		// but compatible list keeps the service's index when that index holds the current item;
		// otherwise the current item is searched in p, first as an item and then by URI, so a
		// current URI at p's index 5 gives 5. An incompatible list makes the method return,
		// leaving the service's own list.
		if (audioService != null) {
			if (p != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null) {
					Playlist.checkState();
					if (!serviceList.equals(playlist)) {
						// Only a compatible list keeps the service's
						// current track:
						if (serviceList.isSamePlaylist(p)) {
							int index = serviceList.getCurrentIndex();
							if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
									audioService.getCurrentItem())) {
								AudioItem activeTrack = audioService.getCurrentItem();
								if (activeTrack != null) {
									index = p.indexOf(activeTrack);
									if (index == -1) {
										index = p.indexOfUri(activeTrack.uri);
									}
								}
								else {
									index = -1;
								}
							}
							if (p.isValidIndex(index)) {
								p.setCurrentIndex(index);
							}
						}
						else {
							return;
						}
					}
					p.playbackState = audioService.getState();
				}
				audioService.setPlaylist(p);
				audioService.startPosition = 0;
			}
		}
	}

	// Updates both indicators:
	private void updateIndicators() {
		// Redraws both indicators from the preference-backed modes.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Fixed settings checked at various points:
	private static boolean updatesUiOnPlay() {
		return true;
	}

	private static boolean logsProgress() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean syncsCache() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Updates the cached file status of the playlist's tracks in a background
	// thread:
	@SuppressWarnings({ "unchecked", "rawtypes" })
    final class CacheSyncTask extends AsyncTask {

        // The activity whose playlist is updated:
		Audio41029 audio;

		// Walks every playlist row in the background, reconciling the cache service's per-URL
		// records with files on disk and with playback, and returns whether anything changed so
		// onPostExecute can redraw the list. Rows the cache service is not ready for skip the
		// record checks but can still be marked as playing.
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (audio.playlist != null && audio.cacheService != null) {
				boolean allowCaching = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audio.audioService != null) {
					// True if we're playing this playlist:
					boolean playListIsCurrent = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					// Get currently playing item:
					AudioItem currentItem =
							playListIsCurrent ?
									audio.audioService.getCurrentItem() :
									AudioItem.empty();
					int count = audio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean audioItemIsCurrentlyPlaying = item.isSameAs(currentItem);
							if (audio.cacheService.isReady(url)) {
								CacheItem cacheItem = audio.cacheService.getItem(url);
								// If already marked as a cached file:
								if (cacheItem.downloaded) {
									// Turn off caching if its file was
									// deleted:
									if (!(allowCaching && audio.isCachedFile(cacheItem.fileName))) {
										// A record flagged downloaded is unflagged when caching is
										// off or its file is gone.
										audio.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								// If not already marked as a cached file:
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Turn on caching if its file exists:
									if (allowCaching && audio.isCachedFile(cacheItem.fileName)) {
										// A DOWNLOADED state without the flag is flagged when
										// caching is on and the file exists, else reset to NONE;
										// either way the list counts as changed.
										audio.cacheService.setDownloaded(url, true);
									}
									else {
										audio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState oldState = cacheItem.state;
								// If auto download is on, and item is queued:
								if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
									// With auto download on, queued rows are requested, but only
									// remote, non-live ones.
									if (item.isRemote() && !item.type.isLiveStream()) {
										audio.cacheService.requestDownload(item.uri);
									}
								}
								// Set status to STOPPED if item is marked as
								// playing but it shouldn't be:
								else if (
										(oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) &&
												(!playListIsCurrent || !audioItemIsCurrentlyPlaying)) {
									// A row still marked PLAYING or STREAMING becomes STOPPED when
									// this playlist is not playing or the row is not the current
									// item.
									audio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Mark the currently playing item:
							if (playListIsCurrent && audioItemIsCurrentlyPlaying)
							{
								// The current row becomes STREAMING or PLAYING while playing and
								// PAUSED while paused; a stopped service leaves its state as it
								// is.
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										audio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								// If paused:
								else if (audio.audioService.isPaused()) {
									audio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				// If the audio service is not connected:
				else {
					// Without the playback service only the downloaded flags are reconciled;
					// playback states stay untouched.
					int count = audio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audio.cacheService.isReady(url)) {
								CacheItem cacheItem = audio.cacheService.getItem(url);
								// If already marked as a cached file:
								if (cacheItem.downloaded) {
									// Turn off caching if its file was deleted:
									if (!(allowCaching && audio.isCachedFile(cacheItem.fileName))) {
										audio.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								// If not already marked as a cached file:
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Turn on caching if its file exists:
									if (allowCaching && audio.isCachedFile(cacheItem.fileName)) {
										audio.cacheService.setDownloaded(url, true);
									}
									else {
										audio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (audio.playlist != null) {
				AudioCacheService service = audio.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (audio.recycler != null) {
					RecyclerView.Adapter adapter = audio.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// Receives broadcasts about incoming messages from the playback service:
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
                              Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
			// Update UI to reflect playback state change:
			if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant, since valueOf
				// throws on anything else; after the per-state updates the list is redrawn so rows
				// show the new state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state) {
				// Playing runs a full updateUi, which also restarts the progress loop; Preparing
				// shows the new title with zeroed time; Paused starts blinking; Stopped zeroes the
				// bar and blanks a real title but keeps the no-track placeholder.
				case Playing:
					updatesUiOnPlay();
					updateUi();
					setPlayControls(true);
					stopBlink();
					break;
				case Preparing:
					if (audioService != null) {
						showTitle(audioService.getNowPlayingText());
					}
					setPlayControls(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Paused:
					setPlayControls(false);
					startBlink();
					break;
				case Stopped:
					resetSeekBar();
					setPlayControls(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						showTitle("");
					}
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// Update seek bar when new position arrives:
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when missing; the update is dropped while
					// seekBar is null.
					int pos = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
				else {
					logsProgress();
				}
			}

			// Show the now playing text of the current track:
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String nowPlayingText = intent
						.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder; text arriving while the service is
                // stopped and a real title is shown blanks the title instead.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                showTitle(nowPlayingText);
			}

			// Nothing to update when the track changes:
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			}

			// Show error message if we received an error:
			else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
				// An error message replaces the title; a missing message changes nothing.
				if (errorMessage != null) {
                    showTitle(errorMessage);
				}
			}
        }
    }

	// Receives broadcasts from SetRingtoneService:
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// connected is worked out before playlist is replaced, since it compares against
				// the old one; it is true when the service has no playlist or the same playlist,
				// and false while the service is unbound.
				boolean connected = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.isSamePlaylist(playlist)) {
						connected = true;
					}
					else {
						connected = false;
					}
				}
				// Use the repeat and shuffle modes from the preferences rather
				// than those saved with the playlist:
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist comes from the manager's static slot; preference modes
				// override those stored in the file, then the service link, list, indicators,
				// saved copy and controls are all refreshed.
				Playlist p = Audio41029_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshList();
					updateIndicators();
					// Saving right after loading writes the playlist back with the preference
					// modes applied.
					savePlaylist();
					if (connected) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatesUiOnPlay();
					updateUi();
					logsProgress();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() ==
								AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
					syncsCache();
				}
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Kick off an expansion:
				expandPlaylist();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load but without saving or refreshing the controls; the spinner
				// stops even when no playlist came back.
				boolean connected = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.isSamePlaylist(playlist)) {
						connected = true;
					}
					else {
						connected = false;
					}
				}
				// Use the repeat and shuffle modes from the preferences rather
				// than those saved with the playlist:
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio41029_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshList();
					updateIndicators();
					if (connected) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					syncsCache();
				}

				stopRefresh();
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do after saving a playlist
			}
			else if ("com.dalvitix.dev16.greekaudiobible.Audio41029.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS must name a PlaylistStatus constant, since valueOf throws otherwise; only
				// ERROR_EXPANDING needs action, which stops the spinner.
				String temp = intent.getStringExtra(
						"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (temp != null) {
					status = PlaylistStatus.valueOf(temp);
				}
				if (status != null) {
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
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
        public void onReceive(Context context,
                              Intent intent) {
            syncsCache();
        }
	}

}
