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
import com.dalvitix.dev16.greekaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio239650Activity plays audio
 */
public class Audio239650 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sAutoStart = true;

    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isActivityEnabled() {
        return helper.isEnabled(this, "none");
    }

    /**
     * Returns the activity names from
     * /res/values/arrays.xml.
     *
     * @return Returns the activity names
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the activity title from
     * /res/values/strings.xml.
     *
     * @return Returns the activity title
     */
    @Override
    protected final String getActivityTitle() {
       return getString(R.string.Audio239650_activity_title);
    }

    /**
     * Inflate the main layout for this activity.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * @return Returns the name of the section
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Set up the controls, restore the saved state and build or load the playlist.
     * @param savedInstanceState If the activity is being re-initialized after previously being
     * shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState.
     * Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up a LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the page title to the activity title
        setActivityTitle(R.string.Audio239650_activity_title);

        // Inflate the music controls.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View infView = musicControls.inflate();
            if (infView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Save references to button views
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the RecyclerView with its layout manager.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasExpanding = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasExpanding = true;
            }

            // Get the Get Track Info data.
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        // Check for an extra that asks for a track to be played automatically.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Check if a playlist is already being loaded or expanded.
        if (!Audio239650_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check to see if the playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio239650_track_types, R.array.Audio239650_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Load playlist from file.
                long maxAge = showingTrackInfo || wasExpanding ?
                        0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the compiled arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239650/playlist_351623_214224_239650";
                Playlist.PlaylistExpander playlistBuilder = expander.addTracks(this,
                        R.array.Audio239650_track_files,
                        R.array.Audio239650_track_titles,
                        R.array.Audio239650_track_descriptions,
                        R.array.Audio239650_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                bindPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio239650_track_types, R.array.Audio239650_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio239650_PlaylistManager.isExpanding(this)) {
                // Start refresh animation for the action bar icon.
                startRefreshAnimation();
            }
        }

        // Volume can be adjusted using the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Save current screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Make music controls match the accent and toolbar themes
     * @param accentColor The accent color, or -1 to take it from the theme
     */
    private void applyThemeColors(int accentColor) {
        // Apply the accent color
        if (accentColor == -1) {
            // Get accent color from theme
            int accentThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (accentThemeId != 0) {
                Context accentThemePrimaryId =
                        ThemeUtils.getThemedContext(this, accentThemeId);
                this.accentColor =
                        ThemeUtils.getTextColor(accentThemePrimaryId);
            }
        } else {
            // Apply given color
            this.accentColor = accentColor;
        }
        // Apply the icon tint
        iconColor = this.accentColor;
        int iconColorThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (iconColorThemeId != 0) {
            Context iconColorPrimaryId =
                    ThemeUtils.getThemedContext(this, iconColorThemeId);
            iconColor = ThemeUtils.getSecondaryColor(iconColorPrimaryId, this.accentColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusText = findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(this.accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    @Override
    protected final void applyColors(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            backgroundColor = toolbarColor;
            // Set background color to music controls
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    // Get the key for storing analytics events.
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The activity is about to become visible. If not already bound, bind the AudioService
     * and create the receivers if they don't exist, and then refresh all the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Indicate that serviceConnection is in the asynchronous process of binding.
            serviceBinding = true;
            Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START",
                    null, this, AudioService.class);
            // Put the player type in the intent.
            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Listen to the broadcasts from AudioService.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Register the broadcast receiver
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listen to the broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Register the broadcast receiver
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Listen to the broadcasts from PlaylistManager.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Register the broadcast receiver
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * For an expandable playlist, check the stored playlist status and expand or load it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio239650_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the playlist if it isn't older than a day.
                loadPlaylist(86400000L);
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

    /**
     * Another activity is taking focus (this activity is about to be "paused").
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list position and playlist state.
        savePlaybackState();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingConfig = false;
    }

    /**
     * Override AndromoActivity refreshAds()
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * The activity is no longer visible. Save the playlist, unbind the service and unregister
     * the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist unless it is already being saved or expanded.
        if (playlistExpandable &&
                !Audio239650_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync.
        if (cacheSyncTask != null) {
            // The sync task reads the playlist and services through the activity, so it is
            // cancelled before the services are unbound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A finished bind and one still pending are both unbound here, and serviceBinding is
        // cleared so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Unbind from the service
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            // Set flags
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            // Unregister the broadcast receiver
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // Unregister the broadcast receiver
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // Unregister the broadcast receiver
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop the view references so they get looked up again.
        titleView = null;
        seekBar = null;

        // Stop the refresh animation, if it's running.
        stopRefreshAnimation();
    }

    /**
     * Cancel any track info task and dereference the AudioService.
     */
    @Override
    protected void onDestroy() {
        // Cancel any request to get track info that's in progress.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Null reference to AudioService.
        audioService = null;
        stopBlinking();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save any state information that should be persisted, such as track info display.
     *
     * @param outState The Bundle to save values to.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the audio item that is pending getting track info
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        // Save whether track info is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If the track info dialog is showing, capture the scroll position.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Store now playing title
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Kick off expanding the playlist and start the progress indicator for the
     * refresh icon in the action bar.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio239650_PlaylistManager.class);
        // Build a base playlist and hand it to Audio239650_PlaylistManager.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio239650/playlist_351623_214224_239650";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio239650_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        // Pass the compiled arrays for the playlist.
        expandPlaylistIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239650_track_files);
        expandPlaylistIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239650_track_titles);
        expandPlaylistIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239650_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239650_track_types);
        // Set the filename to be saved after expanding.
        expandPlaylistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239650_playlist.json");

        expandPlaylistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        // Start the progress indicator for the refresh icon.
        startRefreshAnimation();
    }

    /**
     * Sets the PlaylistAdapter's playlist to the current one and restores the list position.
     * Starts the track set in autoPlayTrack, or the first track if autoplay is pending.
     */
    private void bindPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this, playlist,
                            R.layout.audio_list_row_audio239650));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Set the position in the RecyclerView
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Only start playback if stopped, or paused on another playlist.
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay never interrupts this playlist when it is paused or playing. It only
                // starts when the service is stopped, or paused on another playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!isThisPlaylist))) {
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay request is consumed even when playback was not started, so it never
                // fires twice.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Only start playback if stopped, or paused on another playlist.
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!isThisPlaylist))) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Plays the track at the requested position.
     * @param position Index of the track in the playlist.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set before the service gets the playlist, so the service starts from
            // the chosen track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // Set the playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playAudioIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playAudioIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
            startService(playAudioIntent);
            titleView = null;
            // Bind the Service
            if (!serviceBound) {
                // Indicate that serviceConnection is in the asynchronous process of binding.
                serviceBinding = true;
                // If the service is not bound yet, onServiceConnected refreshes the controls
                // later, so the refresh is skipped here.
                bindService(playAudioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update the controls that indicate state.
            refreshControls();
        }
    }

    /**
     * Plays the track selected in the RecyclerView.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // Play selected track
        playTrackAt(position);
        eventKey();
        getString(R.string.Audio239650_activity_title);
        // Tracking
        Analytics.logEvent("Audio", "Play", "Audio239650");
    }


    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Set the repeat mode for audioService, playlist and Menu.
     *
     * @param repeatMode The Playlist repeat mode setting
     * @param toastString The String for the Toast text (can be null for no Toast)
     */
    private void applyRepeatMode(RepeatMode repeatMode,
                                 String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Store the repeat mode.
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                // Save the setting for repeat mode
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            // Tell the user the repeat mode.
            showToast(toastString);
        }
    }


    /**
     * Set the shuffle mode for audioService, playlist and Menu.
     *
     * @param shuffleMode The Playlist shuffle mode setting
     * @param toastString The String for the Toast text (can be null for no Toast)
     */
    private void applyShuffleMode(ShuffleMode shuffleMode,
                                  String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playbackPlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (playbackPlaylist != null) {
            playbackPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when it does not already share its order
                // with the freshly shuffled playlist, so a shared order is not shuffled twice.
                if (!(playlist != null && playbackPlaylist.hasSameOrder(playlist))) {
                    playbackPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Store the shuffle mode.
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                // Save the setting for shuffle mode
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            // Tell the user the shuffle mode.
            showToast(toastString);
        }
    }

    /**
     * Load the repeat mode from the player preferences. Falls back to the playlist, the
     * service or OFF if no preferences are available.
     * @return Returns the repeat mode
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            String repeatName = preferences.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            // valueOf throws if the stored name is not a RepeatMode constant. Because of the
            // default value, a null result here only happens when there are no preferences.
            repeatMode = RepeatMode.valueOf(repeatName);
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
     * Load the shuffle mode from the player preferences. Falls back to the playlist, the
     * service or SEQUENTIAL if no preferences are available.
     * @return Returns the shuffle mode
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            String shuffleName = preferences.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            // valueOf throws on a stored name that is not a ShuffleMode constant.
            shuffleMode = ShuffleMode.valueOf(shuffleName);
        }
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

    /**
     * Save the current position in the RecyclerView along with the playlist state and track.
     */
    private void savePlaybackState() {
        int topPosition = 0;
        if (layoutManager != null) {
            topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (for example an empty list, or no row fully visible) is stored as 0 so
            // the later scrollToPosition stays in range.
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflate the options menu and set up the share and refresh items.
     *
     * @param menu The options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the toolbar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the share action.
        if (shareMenuVisible) {
            final MenuItem socialMenuItem = menu.findItem(R.id.share);
            if (socialMenuItem != null) {
                socialMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (socialMenuItem != null) {
                    socialMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    socialMenuItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share action
            menu.removeItem(R.id.share);
        }

        // Remove the refresh menu item if the playlist isn't refreshable.
        if (needRefresh) {
            // Set up the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the progress indicator if it was requested before the menu existed.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Check the menu items for the current shuffle and repeat modes.
     * @param menu The menu to prepare.
     * @return Returns true for the menu to be displayed; if false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct shuffle mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleMenuItemResId = loadShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = shuffleSubMenu.findItem(shuffleMenuItemResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Check the correct repeat mode.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatMenuItemResId = R.id.repeat_mode_off;
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemResId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatMenuItemResId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem item = repeatSubMenu.findItem(repeatMenuItemResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Override AndromoActivity's onOptionsItemSelected.
     * @param item Item that was selected
     * @return Return true if action was determined. Otherwise returns AndromoActivity value
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action_determined = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Let the user know there's no current track.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Save the current position of the recycler view.
                savePlaybackState();
                // Start a new request to expand the playlist.
                expandPlaylist();
                eventKey();
                getString(R.string.Audio239650_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239650");
                Analytics.logAction("Audio", "Refresh", null);
                break;
            // Set repeat mode to off.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                } else {
                    action_determined = false;
                }
                break;
            // Set repeat mode to just repeat a single song.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    action_determined = false;
                }
                break;
            // Set repeat mode to repeat all the songs.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    action_determined = false;
                }
                break;
            // Set shuffle mode to turn shuffle off.
            case R.id.shuffle_mode_off:
                applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // Returning false lets the superclass also see the shuffle selection after it has
                // been applied here.
                action_determined = false;
                break;
            // Set shuffle mode to turn on shuffle play.
            case R.id.shuffle_mode_on:
                applyShuffleMode(ShuffleMode.SHUFFLE, null);
                action_determined = false;
                break;
            // Stop playing the media.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();

                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        shareText = shareText.length() > 0 ? shareText + " " : shareText;
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            // By default, let the superclass decide what to do.
            default:
                action_determined = false;
        }
        // The superclass is asked only when this method did not consume the item.
        return action_determined || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Fills the context menu for the item that was long-clicked, as long as it is valid.
     * @param menu Context menu to show
     * @param position Index of the item that was long-clicked
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Context menu items carry the action in the group id and the track index in the
                // item id. onContextItemSelected relies on this encoding.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Make sure the phone supports ringtones
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }


    /**
     * Handles clicking one of the context menu items. The group id selects the action and
     * the item id is the track index.
     *
     * @param item The menu item that was selected.
     * @return Returns true if the item was handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // Dialog 3 shows progress while the metadata loads. onPrepareDialog starts
                        // the loader and reads pendingItem.
                        showDialog(3);
                    }
                }
                break;
            // Share
            case 4:
                Intent shareIntent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Ringtone
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // Settings write access is checked first, then storage permission. The
                        // request type (1 ringtone, 2 notification, 3 alarm) doubles as the
                        // permission request code.
                        requestStoragePermissionThenSet(1, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(1, itemIndex);
                    }
                }
                break;
            // Notification sound
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(2, itemIndex);
                    }
                }
                break;
            // Alarm sound
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(3, itemIndex);
                    }
                }
                break;
            // Delete the cached file.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            // Set the URI string
                            deleteIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Download the item without playing it.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            // Set the URI string and indicate to not autoplay.
                            downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Download the item and play it when finished.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
                        int reqId = IdGenerator.next();
                        // The play intent carries the playlist id and a load intent, so the cache
                        // service can start playback after the download even if this activity is
                        // gone.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239650_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                        }
                        Intent fullIntent = Audio239650_PlaylistManager.createLoadIntent(this, "Audio239650_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), fullIntent, 0));
                        // The intent that should be run when finished
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, reqId, playIntent, 0);

                        // Playback after the download is only wired up when the PendingIntent
                        // could be created.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                // Set the URI string.
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                // Set autoplay to true.
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                // Set the intent that should be run when finished
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            eventKey();
                            getString(R.string.Audio239650_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239650");
                        } else {
                            // Unable to start the Audio service
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Cancel the download.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Pause the current track.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent playAudioIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(playAudioIntent);
                    }
                }
                break;
            // Stop the current track.
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent playAudioIntent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(playAudioIntent);
                    }
                }
                break;
            // Reset the playback position.
            case 18:
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Seek to the start
                        audioService.seekTo(0);

                        reset = true;

                        // The stored cache position is reset too, so a later resume does not jump
                        // back.
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                    } else {
                        // For a track the service is not playing, only the cached position exists,
                        // so the reset counts only when the cache service is bound.
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 14:
                playTrackAt(itemIndex);
                eventKey();
                getString(R.string.Audio239650_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239650");
                break;
            case 15:
                playTrackAt(itemIndex);
                eventKey();
                getString(R.string.Audio239650_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239650");
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request external storage writing privileges if necessary.
     * @param requestType 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param itemIndex Track index
     */
    private void requestStoragePermissionThenSet(int requestType, int itemIndex) {
        // Save these values so the appropriate action happens if approved.
        pendingType = requestType;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request external storage write privileges.
                                        ActivityCompat.requestPermissions(Audio239650.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    // Clear pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any result other than the positive button clears the
                                        // pending request, so a later permission result does
                                        // nothing.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clear pending request.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted. Set the appropriate content.
            switch (requestType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear pending request.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Show permission dialog
     * @param message The message describing why the app wants permission.
     * @param positiveListener The listener for the dialog buttons
     * @param cancelListener The listener to detect if the dialog was cancelled.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex was saved before the request, because the permission
                    // callback carries only the request code.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Let the super class handle this.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear pending request.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask the user to allow this app to modify the system settings.
     * @param requestType 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param itemIndex Track index
     */
    private void requestWriteSettingsThenSet(int requestType, int itemIndex) {
        // Save these values so the appropriate action happens if approved.
        pendingType = requestType;
        pendingTrackIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Open the settings screen for this app.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                // Request code 50 is matched in onActivityResult to retry the
                                // request once the user returns from the settings screen.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending request.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear pending request.
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Check if this app can write the system settings (for custom ringtones).
     * @return Returns true below Android 6. Otherwise it returns the actual check result.
     */
    private boolean canWriteSettings() {
        // Below Android 6 (API 23) no runtime grant is needed to write system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);

    }

    /**
     * Fill the track info fields from the audio item (and Shoutcast info for live streams)
     * and show the track info dialog.
     * @param audioItem Audio item
     * @param shoutcastInfo ShoutcastInfo object for live streams
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Clear info variables
        infoTask = null;
        // Null pending item
        this.pendingItem = null;
        // Run this on the main ui thread to ensure the views can be accessed correctly.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Comparing against the empty() instance means the empty info shows only the
                    // plain title and no Shoutcast section.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
                                    shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero status means online. The line order is status, current/unique
                        // listeners, peak, max, bitrate.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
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
                    // Show dialog
                    showDialog(2);

                    if (isNewHtmlSource(audioItem.uri)) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Determine if the Html source differs from the last one that failed.
     * @param htmlSource The new html source
     * @return Returns true if the source is not null and not the last invalid source.
     */
    private boolean isNewHtmlSource(String htmlSource) {
        // A null source is never new, so track info for an item without a URI takes the fallback
        // path.
        return htmlSource != null && !htmlSource.equals(lastInvalidHtml);
    }

    /**
     * Create dialog based on integer id.
     *
     * @param id Integer id for the specified dialog to return
     * @return Returns the dialog for the id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Track info dialog
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Progress dialog while getting track info
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the running track info task.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            // The cancel listener only clears the state when a task was running.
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

    /**
     * Update dialog each time it's displayed.
     *
     * @param id Integer specifying the dialog # that is getting shown.
     * @param dialog Dialog that is displayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skips filling in the dialog once it has been dismissed, because the flag is
                // cleared by the button and cancel listeners.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the scrollview is laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted because the scroll view has no height until layout, and
                                // scrolling earlier would be clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // If it's the same source as the last failed one, show empty Shoutcast info.
                        if (isNewHtmlSource(pendingItem.uri)) {
                            AudioItem reqItem = pendingItem;
                            pendingItem = reqItem;
                            Audio239650_TrackLoadListener listener =
                                    new Audio239650_TrackLoadListener(this, reqItem);
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            String uriString = reqItem.uri;
                            task.execute(uriString);
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem reqItem = pendingItem;
                        pendingItem = reqItem;
                        Audio239650_MetadataCallbackImpl listener =
                                new Audio239650_MetadataCallbackImpl(this, reqItem);
                        if (reqItem.isAsset()) {
                            // Load local asset
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            AssetFileDescriptor afd;
                            try {
                                String uriString = reqItem.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // Assets inside a playlist folder are opened as "folder/uri". An
                                // empty or null folder uses the URI as it stands.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    uriString = playlistFolder + "/" + uriString;
                                }
                                afd = getAssets().openFd(uriString);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When opening fails, the task and pending item are cleared before
                                // the error is reported, so a retry starts clean.
                                infoTask = null;
                                pendingItem = null;
                                // Report the error on the main ui thread.
                                if (handler != null) {
                                    handler.post(new Audio239650_PostTrackInfoError(this, reqItem));
                                }
                            }
                        } else {
                            // Load file
                            FileInfoLoader task = new FileInfoLoader(listener);
                            infoTask = task;
                            task.execute(reqItem.uri);
                        }
                    }
                } else {
                    // Report the error on the main ui thread.
                    if (handler != null) {
                        handler.post(new Audio239650_PostNullItemError(this));
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Retry the pending sound request after returning from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The retry only runs if a request was pending before the user went to the
                // settings screen.
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingType, pendingTrackIndex);
                }
            } else {
                // Clear pending request.
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Check if phone is capable of setting ringtones.
     * @return Returns false only if the device reports no phone radio
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int modemType = tm.getPhoneType();
            // A device that reports no phone radio cannot ring, so ringtone options are hidden.
            // Devices without a TelephonyManager are treated as capable.
            phoneCapable = (modemType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return phoneCapable;
    }

    /**
     * Set the selected track as ringtone, notification sound or alarm sound using
     * SetRingtoneService.
     *
     * @param index Track index for the track that should be set.
     * @param ringtoneType RingtoneManager type of the sound being set.
     */
    private void setAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get playlist item
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Check if the phone is capable of setting ringtones.
                        if (!isPhoneCapable() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent createFile = new Intent(this,
                                    SetRingtoneService.class);
                            createFile.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            createFile.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            createFile.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            // Kick off the SetRingtoneService.
                            startService(createFile);
                        }
                    }
                } else {
                    // Handle invalid playlist item
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Handle null playlist
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage isn't available.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the name of the sound type
     * @param ringtoneType Ringtone type
     * @return Returns the localized name of the sound type.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types are supported. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Build share text for sharing a single media item.
     * @param audioItem The media item.
     * @return Returns a string describing the item.
     */
    private String buildShareText(AudioItem audioItem) {
        String sharedText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // Add any metadata to the track title
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Metadata is appended as "Title (artist, album, year)". For example, artist "A"
                // and year "1999" give "Title (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder subtitle = new StringBuilder(trackTitle);
                    subtitle.append(" (");
                    if (hasArtist) {
                        subtitle.append(trackArtist);
                        if (hasAlbum) {
                            subtitle.append(", ");
                            subtitle.append(trackAlbum);
                        }
                        if (hasYear) {
                            subtitle.append(", ");
                            subtitle.append(trackYear);
                        }
                    } else if (hasAlbum) {
                        subtitle.append(trackAlbum);
                        if (hasYear) {
                            subtitle.append(", ");
                            subtitle.append(trackYear);
                        }
                    } else {
                        // Year present, but nothing else
                        subtitle.append(trackYear);
                    }
                    subtitle.append(")");
                    trackTitle = subtitle.toString();
                }
                // Append the address of remote items.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
                sharedText = trackTitle;
            } else {
                String audioUri = audioItem.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    sharedText = audioItem.uri;
                }
            }
        }
        // Build a share message
        return getString(R.string.listening_to, sharedText);
    }


    /**
     * Handle clicks on the music controls.
     * @param v View that is clicked
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // With no playlist, the service is asked to play index 0.
                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                        playlist != null ?
                                playlist.getCurrentIndex() : 0);
                // Put the player type in the intent.
                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                eventKey();
                getString(R.string.Audio239650_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239650");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Prev and next move the service only when it is playing this playlist. Otherwise only
            // the local selection moves.
            if (isPlayingCurrentPlaylist()) {
                Intent backIntent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(backIntent);
            } else {
                if (playlist != null) {
                    // Go back a track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Handle null playlist
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    // Go forward a track
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Handle null playlist
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // off -> single -> all -> off -> ...
            RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Show the refresh progress on the refresh menu item, or remember to do so once the
     * menu item exists.
     */
    private void startRefreshAnimation() {
        // The refresh item may not exist until the options menu is created, so the request is
        // remembered and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
            return;
        }
        progressWhenReady = true;
    }

    /**
     * Stop the refresh progress on the refresh menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Start blinking the current time.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Check whether the cache file with the given name exists.
     * @param fileName Name of the cached file
     * @return Returns true if the file exists
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Hand a newly loaded playlist to the AudioService, keeping the service's current track
     * and state if it is playing the same playlist.
     * @param newPlaylist The newly loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the very same object as this activity's playlist,
                // the current index is not recomputed; only the state is copied over.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playlist with a different identity is left alone and is not
                    // replaced by the newly loaded one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it is playing, the track
                    // is looked up in the new playlist, first by item and then by URI, and -1
                    // means not found.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index (for example -1 when the track is gone) leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist always takes the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * AudioService Broadcast receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another playlist's state never reaches these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // Convert to enum
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // Set the track title of the item getting prepared
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset the seek bar and current time.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is cleared on stop unless it already shows the "no track"
                        // text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the track title.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    // Set the time too.
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text falls back to "no track". Non-empty text is blanked while
                // stopped, unless the title already reads "no track".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        // Clear the track title while stopped.
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                // Retrieve errorMessage
                String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * SetRingtoneService Broadcast receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result updates the UI.
            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * PlaylistManager Broadcast receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check to see if the AudioService is using the current playlist.
                boolean playlistIsCurrent = true;
                // The && binds tighter than ||, so this reads as: no service, or the service has a
                // playlist that is a different one. A service with a null playlist still counts as
                // current.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsCurrent = false;
                }
                RepeatMode currentRepeatMode = loadRepeatMode();
                ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio239650_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The saved repeat and shuffle preferences override whatever modes were stored
                    // in the loaded file.
                    playlist = loadedPlaylist;
                    // Apply the saved repeat mode to the newly loaded playlist.
                    playlist.repeatMode = currentRepeatMode;
                    // Apply the saved shuffle mode to the newly loaded playlist.
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Save the newly loaded playlist
                    savePlaylist();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refresh the controls so they reflect the new playlist.
                    refreshControls();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no stored playlist could be loaded, it is rebuilt from the compiled arrays
                // instead.
                expandPlaylist();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check to see if the AudioService is using the current playlist.
                boolean playlistIsCurrent = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsCurrent = false;
                }
                RepeatMode currentRepeatMode = loadRepeatMode();
                ShuffleMode currentShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio239650_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Apply the saved repeat mode to the newly loaded playlist.
                    playlist.repeatMode = currentRepeatMode;
                    // Apply the saved shuffle mode to the newly loaded playlist.
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stop the refresh animation.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get enum name that indicates the error and convert to PlaylistStatus.
                String name = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(name);
                    switch (errorCode) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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

    /**
     * AudioCacheService Broadcast receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background task that brings the cache states of the playlist items in line with the
     * cached files and the AudioService state.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio239650 activity;

        //Starts in a background thread
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean itemUpdated = false;
            // Do nothing if there's no playlist or no cache service
            if (activity.playlist != null && activity.cacheService != null) {
                // Files only count as present while caching is enabled, so disabling caching
                // clears every downloaded flag.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean isQueuedDownloadingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Check for cancel
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem == null) {
                            continue;
                        }
                        String itemUri = listItem.uri;
                        boolean isCurrentAudioItem = listItem.isSameAs(currentAudioItem);
                        if (activity.cacheService.isReady(itemUri)) {
                            CacheItem latestCacheItem = activity.cacheService.getItem(itemUri);
                            // Clear the downloaded flag if the file is gone.
                            if (latestCacheItem.downloaded) {
                                boolean cachedFileExists = cachingEnabled ?
                                        activity.cacheFileExists(latestCacheItem.fileName) :
                                        false;
                                if (!cachedFileExists) {
                                    activity.cacheService.setDownloaded(itemUri, false);
                                    itemUpdated = true;
                                }
                            } else if (latestCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cachingEnabled ?
                                        activity.cacheFileExists(latestCacheItem.fileName) :
                                        false;
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(itemUri, true);
                                } else {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                itemUpdated = true;
                            }
                            CacheItem.CacheState state = latestCacheItem.state;
                            // Check the queue settings
                            if (isQueuedDownloadingEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (listItem.isRemote() && !listItem.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(listItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // Stop items marked as playing that aren't the current item.
                                if (!isCurrentPlaylist || !isCurrentAudioItem) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    itemUpdated = true;
                                }
                            }
                        }
                        // Set the state of the cache item according to the Audio service state.
                        if (isCurrentPlaylist && isCurrentAudioItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                itemUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                itemUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only check the cached files
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Check for cancel
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String itemUri = listItem.uri;
                            if (activity.cacheService.isReady(itemUri)) {
                                CacheItem latestCacheItem = activity.cacheService.getItem(itemUri);
                                // Clear the downloaded flag if the file is gone.
                                if (latestCacheItem.downloaded) {
                                    boolean fileExists = cachingEnabled ?
                                            activity.cacheFileExists(latestCacheItem.fileName) :
                                            false;
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        itemUpdated = true;
                                    }
                                } else if (latestCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cachingEnabled ?
                                            activity.cacheFileExists(latestCacheItem.fileName) :
                                            false;
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return itemUpdated;
        }

        //Runs in the UI thread
        @Override
        protected final void onPostExecute(Object result) {
            boolean itemUpdated = (Boolean)result;
            // The list is refreshed only when something changed and the task was not cancelled.
            if (!(isCancelled() || !itemUpdated)) {
                if (activity.recyclerView != null) {
                    // Indicate to the RecyclerView Adapter that the playlist was modified.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    //  AUDIO
    // The current track index.
    int currentTrackIndex = -1;
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * WHITE with bit 29 cleared lowers the alpha byte from 0xFF to 0xDF, giving a slightly
     * translucent white until a theme color replaces it.
     */
    private int accentColor = Color.WHITE & ~(1 << 29);
    private int iconColor = Color.WHITE & ~(1 << 29);
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Which context menu and share options are offered.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    // Local Broadcast receivers
    private AudioServiceReceiver audioReceiver;

    // If true, the first track gets played once the playlist and service are ready.
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Refresh menu item, if the playlist can be refreshed.
    private MenuItem refreshMenuItem;

    private boolean needRefresh;
    // Text shown in the track title view.
    private String statusText;

    // Saved state that indicates whether or not the track info popup is showing.
    boolean showingTrackInfo = false;
    // Values shown in the track info dialog.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track info view, updated in onPrepareDialog.
    private View trackInfoView;
    // Item whose track info is being loaded, and the task loading it
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    // Last html source that failed to give metadata.
    volatile String lastInvalidHtml;

    private boolean playlistExpandable;
    private boolean retainingConfig;
    private int backgroundColor;
    // Track to play automatically when the activity is created.
    private int autoPlayTrack = -1;
    // Saved orientation of the display
    private int displayRotation = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Playlist playlist;
    private TrackInfoTask trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced by this one. A matching non-empty one
                // becomes this activity's playlist, so both share one object.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service playlist.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the service playlist to the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The autoplay track wins over the pending first-track autoplay, and both are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Specify the cache files
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio239650_cache.dat");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    // Indicates if the refresh progress should start once the refresh menu item exists.
    private boolean progressWhenReady;
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Update the progress bar
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    String timeText = TimeFormat.format(progress);
                    // Update current time
                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(progress);
                    // Update current time
                    setCurrentTimeText("0:00");
                }

                // If playing keep updating the progress indicator and current time.
                if (audioService.isPlaying()) {
                    // Reposts itself every second only while playing, so the updates stop on pause
                    // or stop.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }

    };
    // Blinker that toggles the visibility of the current time
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }

        }
    });

    /**
     * Set the track title TextView text and remember it as the status text.
     * @param text String to be set
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Update the seek bar, times, title and buttons from the AudioService state.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service playing this playlist, every control is reset to an idle state.
            if (audioService == null || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Indicate to the RecyclerView Adapter that the playlist was modified.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when nothing meaningful is shown yet,
                    // so an error message stays on screen.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timeText = TimeFormat.format(progress);
                        // Update current time
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(0);
                        // Update current time
                        setCurrentTimeText("0:00");
                    }
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        String timeText = TimeFormat.format(progress);
                        // Update total time
                        setTotalTimeText(timeText);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If playing keep updating the progress indicator and current time.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Inform the audio service only if the user changed the progress.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Load the playlist file in the background.
     * @param maxAgeMillis Max age in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.action.LOAD", null,
                this, Audio239650_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239650_playlist.json");
        loadPlaylistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Save the current playlist to its file in the background.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Audio239650.PlaylistManager.action.SAVE", null,
                this, Audio239650_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239650_playlist.json");
        // Hand the playlist to the manager so it can be saved.
        Audio239650_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Show either the play or the pause button.
     * @param isAudioPlaying Specifies whether or not the audio is playing.
     */
    private void updatePlayPauseButtons(boolean isAudioPlaying) {

        // The pause button shows only when audio is playing this playlist.
        boolean showPauseButton = isAudioPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the shuffle indicator to the specified state.
     * @param shuffleMode Shuffle mode
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Update the repeat indicator to the specified state.
     * @param repeatMode Repeat mode
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Create a toast if needed (lazy instantiation) and show the message.
     * @param message The message to show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // One toast is reused, so rapid mode changes replace the text instead of stacking
                // toasts.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set totalTime TextView text to the given text.
     * @param text String to be set
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Set currentTime TextView text to the given text.
     * @param text String to be set
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stop the blinker and make the current time visible again.
     */
    private void stopBlinking() {
        // The current time is only made visible again when its view exists, because the blinker
        // may have left it invisible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
