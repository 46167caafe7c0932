/*
 * Runs an audio player screen that lists a playlist, drives a bound AudioService through intents
 * and direct calls, and mirrors its state in play/pause buttons, a seek bar, time labels and
 * shuffle and repeat indicators. The playlist is either built in place from resource arrays or,
 * when expandable, loaded, expanded and saved by Audio239660_PlaylistManager, whose results arrive
 * as local broadcasts. onStart binds the audio and cache services and registers receivers, and
 * onStop undoes both, so service calls check for null. Row menus add track info, sharing,
 * downloads and setting a track as a system sound once the needed permissions are granted.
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
 * Acts as the click listener for the player control buttons and as both listeners of the
 * PlaylistAdapter created in refreshAdapter, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio239660 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Index handed to TrackNames.getName to build fallback share text when no track text could be
     * built; it starts at -1.
     */
    int titleIndex = -1;
    private static boolean debugEnabled = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isActivityEnabled asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * pendingRequestType and pendingTrackIndex remember which sound action (1 ringtone, 2
     * notification, 3 alarm) and which row started a permission flow, so the result callbacks can
     * finish it. -1 in either means nothing is pending, and each end of the flow resets both to
     * -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart; the START intent sent to the service
     * carries player type 0 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * Icon and indicator tints keep this initial value until applyToolbarColors reads a color from
     * the toolbar theme or is handed one; if the theme attribute resolves to 0 and no color is
     * passed, the initial value stays.
     */
    private int iconColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Last background color passed to applyColors other than -1; it is painted onto the music
     * controls bar.
     */
    private int backgroundColor;
    private String statusText;
    /**
     * audioServiceBinding is set as soon as bindService is called and audioServiceBound once
     * onServiceConnected runs. Either one being true tells onStop that a bind was made, and
     * together they keep onStart from binding a second time.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches for the row context menu. onCreateItemContextMenu checks them before adding
     * an entry and onContextItemSelected checks them again before acting, so a switched-off entry
     * is neither shown nor run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Flipped by each blinker tick; the tick shows the time label when it is true and hides it
     * when false, so the label alternates while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; showShoutcastInfo and the track
     * info error paths use it to run dialog updates there.
     */
    private final Handler handler = new Handler();
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog (id 2). setTrackInfoFromShoutcast fills them, and they are
     * written to the saved state bundle and read back in onCreate so the dialog can be redrawn
     * after recreation; trackInfoScrollY holds the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while progress dialog 3 is up. If it survives recreation,
     * onCreate loads the saved playlist with max age 0; it is cleared when a lookup finishes,
     * fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewTrackHtml: when a live stream's URI equals it, onPrepareDialog shows
     * empty Shoutcast info without starting a lookup. It survives recreation through the saved
     * state bundle, and volatile makes a write on one thread visible to others without locking.
     */
    volatile String lastBad7Html = null;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding; it decides
     * whether the playlist is loaded, saved and refreshed through Audio239660_PlaylistManager or
     * built in place.
     */
    private boolean playlistIsExpandable = false;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; onCreate clears
     * it, and onServiceConnected and refreshAdapter clear it again after use.
     */
    private boolean playFirstTrackWhenReady = false;
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and a service acts on it
     * and resets it to -1, so it is used once.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance = false;
    /**
     * True while the track info dialog is meant to be visible; it is saved across recreation and
     * reset by the dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo = false;
    /**
     * Refresh action item, present only when needRefreshAction was true while the menu was built.
     * startProgressWhenActionReady records a refresh animation asked for before the item existed,
     * and onCreateOptionsMenu starts it once the item is there.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady = false;
    private boolean needRefreshAction = false;

    @Override
    protected final boolean isActivityEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239660_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the player controls, wires the buttons and restores the track info and status
     * state. It then either builds the playlist straight from resource arrays or starts, or waits
     * for, an asynchronous load by Audio239660_PlaylistManager. Binding waits for onStart, so
     * playback requests such as autoPlayTrack are only recorded here and acted on once the service
     * connects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239660_activity_title);

        // Setup the Music Controls
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // findViewById returns null for the stub once it has been replaced by its inflated layout,
        // so this block only runs on a hierarchy whose controls are not inflated yet.
        if(stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(ViewStub.NO_ID);

            final View inflated = stub.inflate();
            if(inflated == null) {
                // Inflate audio player controls failed. Remove the view.
                stub.setVisibility(View.GONE);
            }
        }

        // Find the Play button, enable click
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Find the Pause button, enable click
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Find the Previous button, enable click
        ImageButton bPrev = (ImageButton)findViewById(R.id.prev);
        if(bPrev != null) {
            bPrev.setOnClickListener(this);
        }

        // Find the Next button, enable click
        ImageButton bNext = (ImageButton)findViewById(R.id.next);
        if(bNext != null) {
            bNext.setOnClickListener(this);
        }

        // Find the Shuffle indicator button, enable click
        ImageButton bShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(bShuffle != null) {
            bShuffle.setOnClickListener(this);
        }

        // Find the Repeat indicator button, enable click
        ImageButton bRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(bRepeat != null) {
            bRepeat.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that changes to the adapter's contents do not change
        // the view's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean waitForPlaylist;

        if(savedInstanceState != null) {
            // Every key read here is written by onSaveInstanceState; a missing key yields null,
            // false or the given default.
            waitForPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = waitForPlaylist;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                waitForPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                // Re-applies the last title text; this also looks up and caches trackTitleView.
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            waitForPlaylist = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so an autoplay request is not replayed after
        // recreation.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack =  intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Now initialize the playlist

        playFirstTrackWhenReady = false;

        // No new load starts while the manager is already loading or expanding; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist to
        // PlaylistManagerReceiver.
        if(!Audio239660_PlaylistManager.isLoadingOrExpanding(this)) {
            // A playlist load operation is not being performed at this time
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio239660_track_types, R.array.Audio239660_track_files);
            if(playlistIsExpandable) {
                // needRefreshAction makes onCreateOptionsMenu keep the refresh item.
                needRefreshAction = true;
                // A saved playlist up to a day old is used unless track info is pending
                loadPlaylist(!showingTrackInfo && !waitForPlaylist ? 86400000L : 0L);
            }
            else {
                // Create the playlist directly from the resource arrays
                Playlist.PlaylistExpander playlistCreator = new Playlist.PlaylistExpander(this);
                // Path, load mode and id match the template built in expandPlaylist, and the
                // shuffle and repeat modes come from the saved preferences.
                playlistCreator.path = "Audio239660/playlist_351623_214224_239660";
                Playlist.PlaylistExpander playlistExpander = playlistCreator.addTracks(this,
                        R.array.Audio239660_track_files, R.array.Audio239660_track_titles,
                        R.array.Audio239660_track_descriptions, R.array.Audio239660_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();

                // The adapter is created now, because no load broadcast will arrive for a playlist
                // built in place.
                refreshAdapter();
            }
        }
        else {
            // A playlist load operation is being performed at this time
            if(savedInstanceState == null) {
                // Only recomputed on a fresh start; after recreation the restored flags are kept.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio239660_track_types, R.array.Audio239660_track_files);
            }

            // Shows the refresh animation again while an earlier expansion is still running; it is
            // deferred if the menu has not been built yet.
            if(Audio239660_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get rotation info
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // Apply the toolbar colors to the player controls
        applyToolbarColors(-1);
    }

    /**
     * Picks the tints for the player controls. toolbarColor -1 means read the text color of the
     * toolbar theme; any other value is used as given. The indicator tint is the theme's secondary
     * color, defaulting to the icon tint, and goes only to the shuffle and repeat indicators.
     * Play, pause, prev, next and the three text views take the icon tint. Example:
     * applyColors(-1, c) with c not -1 tints the buttons with c.
     */
    private void applyToolbarColors(int toolbarColor) {
        // First, get the color profile from the toolbar if it supports color profiles
        if(toolbarColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            iconColor = toolbarColor;
        }

        // The indicator tint starts equal to the icon tint, so without a toolbar theme an active
        // indicator looks the same as an inactive one.
        indicatorColor = iconColor;

        // Get the color override if supported, using the toolbar color as default
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(iconColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(iconColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(iconColor);
        }
    }

    /**
     * backgroundColor -1 leaves the controls background unchanged, while toolbarColor is always
     * forwarded, where -1 again means read the color from the theme.
     */
    @Override
    protected final void applyColors(final int backgroundColor, final int toolbarColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and refreshes the
     * player UI. onStop undoes each step, so each start pairs with one bind and one registration
     * per receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a player type changed while the screen was stopped is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under one guard and released together in onStop.
        // BIND_AUTO_CREATE creates a service that is not running, and audioServiceBinding is set
        // before the calls so onStop can unbind even if the connection has not arrived yet.
        if(!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so the next start registers it again and a repeated start does not
        // register it twice.
        if(audioServiceReceiver == null) {
            // Playback broadcasts for AudioServiceReceiver: state, now-playing text, position,
            // track change and errors.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            // Playlist manager results for PlaylistManagerReceiver: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle state until the service connects; onServiceConnected calls this again
        // once there is a service to read.
        updateNowPlayingUi();
    }

    /**
     * When the screen returns from the stopped state, an expandable playlist is picked up from the
     * manager's last status: EXPANDED requests a new expansion, SAVED loads the saved file if it
     * is under a day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio239660_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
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
     * Each time the screen loses focus the list scroll position and playback index are stored, for
     * refreshAdapter to scroll back to.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache check, unbinds both services and unregisters all three receivers. Clearing
     * trackTitleView and seekBar makes the next updateNowPlayingUi look them up again and refresh
     * the title from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistIsExpandable && !Audio239660_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // unbindService throws if the service is not bound. The flags guard against that.
        if(audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            unbindService(audioCacheServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        resetBlink();
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The scroll offset is taken from the dialog only while
     * it is showing; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Receives the AudioService instance through ServiceBinder.serviceRef. Calls through
     * audioService are null-checked because the reference may yield null and the field is null
     * before the first connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // audioService will now allow direct calls to service

            audioServiceBound = true;
            updateNowPlayingUi();

            // Starts the time blink if the service is paused on this screen's playlist.
            if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles playlists. If the service already holds a non-empty playlist that counts
            // as the same, this screen adopts the service's instance so both share one current
            // index and state. If the service holds none or an empty one, this screen's playlist
            // is handed over. A non-empty, different playlist is left with the service.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Has been set but not played yet
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // startPosition 0 with autoplay off installs the playlist without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay track takes precedence over playFirstTrackWhenReady; both are
                // cleared after use so a reconnect does not replay them.
                if(autoPlayTrack >= 0) {
                    // Start playback of selected track
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playFirstTrackWhenReady = false;
                }
                else if(playFirstTrackWhenReady) {
                    playTrack(0);

                    playFirstTrackWhenReady = false;
                }
            }

            // The indicators show the saved modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Note: Not called when unbinding service
            audioServiceBound = false;
        }
    };

    /**
     * Binds the cache service that keeps a download state per URI. On connect it calls selectFile
     * with "audio_cache.dat" and then loadAndMerge with this screen's own cache file, in that
     * order.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // audioCacheService will now allow direct calls to service

            cacheServiceBound = true;

            if(audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio239660_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Note: Not called when unbinding service
            cacheServiceBound = false;
            // The loader reference is cleared together with the connection.
            trackInfoLoader = null;
        }
    };

    /**
     * The playlist shown in the list. It is replaced by the service's instance on connect and by
     * each loaded or expanded playlist, and CacheStatusTask reads it off the main thread.
     */
    private Playlist playlist;

    private TrackInfoTask trackInfoLoader;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has looked up the label; resetBlink stops the
            // timer and forces the label visible so it does not stay hidden.
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. Each run reschedules itself on
     * seekBar with a 1000 ms delay only while isPlaying is still true, so the loop ends on pause
     * or stop, and it also ends once onStop clears seekBar. A position of -1 shows as 0:00.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private getPreferences store that savePosition and refreshAdapter use for the list
     * index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, this screen's playlist, the
     * indicator and the saved preference, then shows the optional toast. commit returns after the
     * write, so getRepeatMode reads the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist, shuffling it for SHUFFLE, and to the
     * service's playlist, then updates the indicator, saves PLAYLIST_MODE and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist is shuffled separately only when it is not the same playlist as
        // this screen's, which was shuffled above. Example: with no local playlist
        // differentPlaylist is true, so the service's list is shuffled.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist;
                if(playlist != null) {
                    differentPlaylist = servicePlaylist.isSamePlaylist(playlist) != true;
                }
                else {
                    differentPlaylist = true;
                }

                if(differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Because a missing key already yields OFF, the
     * fallback to the playlist or service mode runs only when prefs is null. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode playlistRepeatMode = null;

        // Check cached preference. Load the saved value.
        if(prefs != null) {
            String lastState = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            playlistRepeatMode = Playlist.RepeatMode.valueOf(lastState);
        }

        // Get the current playlist's mode on no saved value
        if(playlistRepeatMode == null) {
            if (playlist != null) {
                playlistRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                playlistRepeatMode = audioService.getRepeatMode();
            } else {
                playlistRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return playlistRepeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. The fallback chain runs only when prefs
     * is null, and a stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistPlaylistMode = null;

        // Check cached preference. Load the saved value.
        if(prefs != null) {
            String lastState = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistPlaylistMode = Playlist.ShuffleMode.valueOf(lastState);
        }

        // Get the current playlist's mode on no saved value
        if(playlistPlaylistMode == null) {
            if (playlist != null) {
                playlistPlaylistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistPlaylistMode = audioService.getShuffleMode();
            } else {
                playlistPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistPlaylistMode;
    }

    /**
     * Records the first fully visible row, plus the playlist's playback state and current index
     * when a playlist exists, in the activity's private preferences; refreshAdapter scrolls back
     * to listIndex.
     */
    private void savePosition() {
        if(layoutManager != null) {
            // Get current list position
            int firstNdx = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 is RecyclerView.NO_POSITION, returned when no row is fully visible, so 0 is
            // stored instead.
            if(firstNdx == -1) {
                // This may not be ready yet
                firstNdx = 0;
            }

            // Save current list position and playlist state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstNdx);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu and pins the share action to the toolbar. The refresh item is kept
     * only when needRefreshAction is set, and any animation deferred by startRefreshAnimation
     * starts now that the item exists. Without it refreshMenuItem is cleared, so later animation
     * requests only set the deferral flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem share = null;
        if(shareEnabled) {
            share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Before each display, checks the shuffle and repeat radio items that match the saved modes;
     * an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            submenu = item.getSubMenu();
            if(submenu != null) {
                int id;
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            submenu = item.getSubMenu();
            if(submenu != null) {
                int id;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions. The shuffle items leave handled false, so the call also reaches the
     * superclass. The repeat items change the mode only when a playlist exists; without one they
     * fall through to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Stop is sent to the service as an intent with its stop action. Without a service
            // reference nothing is sent, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Save the current table position to keep position after refresh
                savePosition();

                // Refresh the list
                expandPlaylist();

                // Log analytics
                getEventName();
                getString(R.string.Audio239660_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239660");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;

            // Share text prefers the service's now-playing text, skipped when it equals the
            // no_track string, and adds the URI of a remote track. Example: text "Track 1" on a
            // remote item gives listening_to("Track 1") followed by a space and the URI. Without a
            // service track, the local current item is formatted by buildNowPlayingText.
            case R.id.share:
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        messageText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (messageText.length() == 0) {
                    // Try to get last known name
                    messageText = getString(R.string.listening_to, TrackNames.getName(this, titleIndex));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(sharingIntent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Despite the name, playback state is ignored: the result is true whenever the service holds a
     * playlist that counts as the same as this screen's. It gates the service's broadcasts and the
     * prev and next buttons.
     */
    private boolean isCurrentPlaylistPlaying() {
        if(audioService == null) {
            return false;
        } else {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Row tap. Negative positions, such as RecyclerView.NO_POSITION, are dropped before playback
     * starts.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);

        // Log analytics
        getEventName();
        getString(R.string.Audio239660_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239660");
    }

    /**
     * Sets the current index on this screen's playlist, then asks the service to play that index
     * through an intent with its play action. The item comes from the adapter, so nothing plays if
     * there is no adapter or it returns no item for the position; without a service reference only
     * the index moves.
     */
    private void playTrack(int trackNdx) {
        AudioItem item;
        PlaylistAdapter adapter;
        if(playlist != null) {
            playlist.setCurrentIndex(trackNdx);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(trackNdx) : null;

        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackNdx);
                startService(intent);

                // Dropping the cached title view makes the next updateNowPlayingUi refresh the
                // title from the service.
                trackTitleView = null;

                if(!audioServiceBound) {
                    // Service isn't bound. Bind it now.
                    audioServiceBinding = true;
                    // While the service is not marked bound, the play intent itself is used to
                    // bind, and onServiceConnected then refreshes the UI.
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Builds a row's long-press menu. The group id names the action and the item id carries the
     * row position, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. Nothing is added when there is no playlist or
     * the position is invalid.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if(playlist != null) {
            if(playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                if (item != null) {
                    // show title and allow track info
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs a phone radio as well as the feature switch.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareTrackEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the track
     * index; groups 11 to 19 drive downloads, cache entries and playback of a row. A handled group
     * returns true even when its checks stop it from acting, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int groupId;
        int trackIndex;

        trackIndex = item.getItemId();
        if(trackIndex != -1) {
            groupId = item.getGroupId();
            AudioItem audioItem;

            switch (groupId) {
                // Storing the item and showing progress dialog 3 starts the lookup, because
                // onPrepareDialog for id 3 launches the task.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Sound actions need WRITE_SETTINGS first. When it is allowed,
                // handleStorageRequest asks for storage access and ends in setAsSound; otherwise
                // handleSettingsRequest opens the system screen and onActivityResult resumes the
                // flow.
                case 1:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            handleStorageRequest(1, trackIndex);
                        }
                        else {
                            handleSettingsRequest(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if(notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStorageRequest(2, trackIndex);
                        } else {
                            handleSettingsRequest(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if(alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStorageRequest(3, trackIndex);
                        } else {
                            handleSettingsRequest(3, trackIndex);
                        }
                    }
                    break;

                // Share text is built from the row's item; if the item or the playlist is missing,
                // an error toast is shown and nothing is sent.
                case 4:
                    if(shareTrackEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String artistTitle = buildNowPlayingText(audioItem);
                                if (artistTitle.length() == 0) {
                                    // Try to get last known name
                                    artistTitle = getString(R.string.listening_to, TrackNames.getName(this, titleIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, artistTitle);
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

                // Start download and autoplay after sync
                case 11:
                    if(playlist != null) {
                        final AudioItem selectedAudioItem = playlist.getItem(trackIndex);

                        if (selectedAudioItem != null && selectedAudioItem.isRemote() && !selectedAudioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // IdGenerator.next(). The system treats PendingIntents with the same
                            // request code and matching intents as one, and extras do not count in
                            // that match, so reused codes would merge requests for different rows.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = selectedAudioItem.title;

                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager's action prefix, the title when present, and a
                            // PendingIntent for the manager's load action on the saved playlist
                            // file.
                            Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio239660_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio239660_PlaylistManager.createLoadIntent(this, "Audio239660_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // With the cache service bound the download starts directly; otherwise
                            // the same request goes out as a DOWNLOAD intent with AUTOPLAY true
                            // and the play PendingIntent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedAudioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Start download
                                    final Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", selectedAudioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                // Log analytics
                                getEventName();
                                getString(R.string.Audio239660_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio239660");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Start download
                case 12:
                    if(playlist != null) {
                        final AudioItem selectedAudioItem = playlist.getItem(trackIndex);

                        // Only remote items that are not live streams are downloaded.
                        if (selectedAudioItem != null && selectedAudioItem.isRemote() && !selectedAudioItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.requestDownload(selectedAudioItem.uri);
                            }
                            else {
                                // Start download
                                final Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", selectedAudioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Prune only selected item's file
                    if(playlist != null && audioCacheService != null) {
                        // Calls cancelDownload for the row's URI; this needs the bound cache
                        // service and has no intent fallback.
                        final AudioItem selectedAudioItem = playlist.getItem(trackIndex);

                        if (selectedAudioItem != null) {
                            audioCacheService.cancelDownload(selectedAudioItem.uri);
                        }
                    }
                    break;

                // Play selected item
                case 14:
                    playTrack(trackIndex);

                    // Log analytics
                    getEventName();
                    getString(R.string.Audio239660_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239660");
                    break;

                // Play selected downloaded item
                case 15:
                    playTrack(trackIndex);

                    // Log analytics
                    getEventName();
                    getString(R.string.Audio239660_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239660");
                    break;

                // Pause selected item
                case 16:
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current track, so they cannot affect playback of another playlist.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                // Stop selected item
                case 17:
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Restart selected item from the beginning
                case 18:
                    // The current track of this playlist is sought back to 0. In both branches the
                    // cache service's saved progress for the URI is reset to 0 when it is bound,
                    // and the list is redrawn only if something changed.
                    if(audioService != null && playlist != null) {
                        boolean updated = false;
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }

                        if(updated) {
                            // update list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete only selected item's file
                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent to AudioCacheService when the service is not bound.
                    if(playlist != null) {
                        final AudioItem selectedAudioItem = playlist.getItem(trackIndex);

                        if (selectedAudioItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteFile(selectedAudioItem.uri);
                            }
                            else {
                                // Start delete
                                final Intent deleteIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", selectedAudioItem.uri);
                                startService(deleteIntent);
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
     * Second step of the sound flow. The request code passed to requestPermissions is the sound
     * type (1, 2 or 3), which onRequestPermissionsResult maps back to a RingtoneManager type. When
     * access is already granted, setAsSound runs at once and the pending fields are cleared.
     */
    private void handleStorageRequest(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // In the rationale dialog OK requests the permission with the stored type as
                // request code; the other button or a cancel clears the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio239660.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission has been granted
            switch(type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Finishes a storage request. Codes 1, 2 and 3 set the pending track as ringtone, notification
     * or alarm sound when the first result is granted; an empty result array means the request was
     * cancelled. The pending fields are cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of the sound flow when WRITE_SETTINGS is not allowed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there; the other button or a cancel clears the pending request.
     */
    private void handleSettingsRequest(final int type, final int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener () {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + Audio239660.this.getPackageName()));
                        Audio239660.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        // Perform any default/cancel actions.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists from Android M (API 23); below that, writing settings counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows Shoutcast details for a live stream. The task and item are cleared right away; then,
     * on the main thread, the progress dialog is removed, the fields are filled, the scroll offset
     * is reset and dialog 2 is shown. Analytics record whether the URI matched lastBad7Html.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoFromShoutcast(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if(isNewTrackHtml(item.uri)) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null path that differs from lastBad7Html. Example: with lastBad7Html null
     * every non-null path counts as new; once it holds a URI, that URI no longer does.
     */
    private boolean isNewTrackHtml(String path) {
        return path != null && !path.equals(lastBad7Html);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog and 3 the indeterminate progress
     * dialog shown during a lookup. Managed dialogs are kept after creation, so their content is
     * set in onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup, and removeDialog makes
                // the next show create a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    /**
     * For id 2, fills the track info views from the trackInfo fields; for id 3, starts the lookup
     * of trackInfoItem. Each optional section (artist, album, year, Shoutcast, description) shows
     * its heading, line and text only for a non-empty value and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // trackInfoScrollY is applied to the scroll view only when a description
                        // is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Restore the saved scroll position once the layout is done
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
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if(id == 3) {
            // Lookup for dialog 3. Live streams use a MetadataTask for Shoutcast data unless their
            // URI matches lastBad7Html, in which case empty info is shown at once. Assets are
            // opened through the asset manager, and other items go to a FileInfoLoader with their
            // URI. Each task is stored in trackInfoTask so it can be cancelled.
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(isNewTrackHtml(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataTask.LoadListener shoutcastListener = new Audio239660_DownloadTrackInfoListener(this, item);
                        MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.trackInfoItem = item;
                MetadataListener trackInfoListener = new Audio239660_MetadataTrackInfoListener(this, item);
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path gets the playlist folder as a prefix. Example: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
                        // leaves "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if(handler != null) {
                            handler.post(new Audio239660_TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoLoader urlTask = new FileInfoLoader(trackInfoListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // No item means there is nothing to look up, so the progress dialog is dismissed and a
            // toast says the track info could not be had.
            if(handler != null) {
                handler.post(new Audio239660_UnableToGetInfoRunnable(this));
            }
            Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by handleSettingsRequest. If writing is
     * now allowed and a request is pending, the flow moves on to the storage step; if it is still
     * not allowed, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingTrackIndex != -1) {
                    handleStorageRequest(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null manager is treated as having telephony; only PHONE_TYPE_NONE, a device without a
     * phone radio, yields false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Last step of the sound flow. It needs mounted external storage, a playlist and a valid
     * index. Live streams are refused, and so are ringtones on devices without telephony;
     * otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type. Each refusal shows a toast.
     */
    private void setAsSound(final int trackNdx, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackNdx) ? playlist.getItem(trackNdx) : null;
                if (item != null) {
                    // Don't allow to set live streams because the filename can't be retrieved
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localized name of a RingtoneManager type for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        if(type != RingtoneManager.TYPE_ALARM) {
            switch(type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Formats an item for sharing: the title with its non-empty artist, album and year in
     * parentheses, separated by commas, then a space and the URI for remote items. Without a title
     * only the URI is used, and artist, album and year are ignored. Example: title "Track 1",
     * artist "A", no album, year "2001" gives "Track 1 (A, 2001)". The result is passed through
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a remote item gets a space between the title and the
                // URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String path = item.uri;
                if(path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Player control buttons. Play hands this screen's playlist to the service and plays its
     * current index, or index 0 without a playlist; pause and stop send the service's actions.
     * Without a service reference these three do nothing.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Log analytics
                    getEventName();
                    getString(R.string.Audio239660_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239660");
                    return;
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else {
                // Prev and next go to the service only while it holds this playlist; otherwise
                // they just move this playlist's current index and redraw the list, without
                // starting playback.
                if(id == R.id.prev) {
                    if(isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if(id == R.id.next) {
                    if(isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast.
                if(id == R.id.indicator_shuffle) {
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with a toast.
                if(id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent actionIntent) {
            String action = actionIntent.getAction();

            if("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent actionIntent) {
        }
    }

    /**
     * Receives the Audio239660_PlaylistManager results. The loaded playlist itself comes through
     * the manager's static getLoadedPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent actionIntent) {
            String action = actionIntent.getAction();
            boolean updateService = true;

            if("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service gets the new playlist only if
                // it exists and holds either no playlist or one that counts as the same as the old
                // local one. && binds tighter than ||, so a service with a null playlist leaves
                // updateService true.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio239660_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override those the loaded playlist carries, so the playlist,
                    // indicators and preferences agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the playlist to the service; the
                    // updateService branch below sets it again with start position 0.
                    syncServicePlaylist(playlist);

                    // Add to now visible adapter and save playlist state
                    refreshAdapter();
                    updateModeIndicators();
                    // Saving right after a load writes the playlist back with the applied modes.
                    savePlaylist();

                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateNowPlayingUi();

                    if(audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it
                expandPlaylist();
                return;
            }

            // An expansion result is handled like a load but is not saved here, because
            // expandPlaylist already asked the manager to save after expanding. The refresh
            // animation stops whether or not a playlist arrived.
            if("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio239660_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Add to now visible adapter
                    refreshAdapter();
                    updateModeIndicators();

                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Only ERROR actions get past this check, and PLAYLIST_SAVED gets no reaction. The
            // status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has a visible
            // effect, stopping the refresh animation.
            if(!"com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = actionIntent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Mirrors playback broadcasts into the player controls. Every broadcast is ignored unless the
     * service holds this screen's playlist, so playback of another playlist does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent actionIntent) {
            String action = actionIntent.getAction();

            if(isCurrentPlaylistPlaying() == false) {
                return;
            }

            // STATE_CHANGED must carry a STATE extra naming a PlaybackState constant; valueOf
            // throws on a missing or unknown name. After each state the list is redrawn so the
            // rows reflect it.
            if("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = actionIntent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                actionIntent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(statusString)) {
                    // Preparing shows the new title, the pause button and a zero position before
                    // any progress arrives.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the position and buttons and blanks the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        resetBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reuses updateNowPlayingUi, which also restarts the one-second
                    // position polling.
                    case Playing:
                        updateNowPlayingUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = actionIntent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, matching the Stopped
                // handling above.
                String trackNameText = actionIntent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                if(trackNameText == null || trackNameText.length() == 0) {
                    trackNameText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackNameText = "";
                        }
                    }
                }
                setTrackTitle(trackNameText);
            }
            else if("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = actionIntent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    // Error condition. Display the text.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * If the refresh item exists, expanding its action view starts the animation; otherwise the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else {
            // Started once the menu item exists
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The deferral flag is cleared too, so an animation requested before the menu existed is not
     * started after the refresh has ended.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause state from the service. Real values are
     * shown only while the service holds this playlist; otherwise every control returns to the
     * idle state with the no_track title. The seek bar is looked up on each call because onStop
     * clears it.
     */
    private void updateNowPlayingUi() {
        RecyclerView.Adapter adapter;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached view was dropped, no text is
                    // stored, or it shows no_track, so a text set by a broadcast is not
                    // overwritten.
                    if ((trackTitleView == null || statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from getPosition or getDuration is shown as 0:00.
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int durationValue = audioService.getDuration();
                    if(durationValue != -1) {
                        setTotalTime(TimeFormat.format(durationValue));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A drag by the user seeks the service only if it still holds this playlist at
                // that moment; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if(audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle (getString(R.string.no_track));
                resetBlink();

                adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * 86400000 is 24 hours. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        // Call the service to start the async process to load
        final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.action.LOAD", null, this, Audio239660_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239660_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist to save goes to the manager's static setter before the service starts, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        // Call the service to start the async process to save
        final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.action.SAVE", null, this, Audio239660_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239660_playlist.json");
        Audio239660_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a fresh expansion. A template with the same path, load mode, modes and id as the one
     * onCreate builds goes into the manager's static slot; the intent names the resource arrays to
     * expand and asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Call the service to start the async process to refresh the file
        final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239660.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239660_PlaylistManager.class);

        // The template playlist is handed over before starting the service
        Playlist.PlaylistExpander playlistCreator = new Playlist.PlaylistExpander(this);

        playlistCreator.path = "Audio239660/playlist_351623_214224_239660";
        playlistCreator.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistCreator.shuffleMode = getShuffleMode();
        playlistCreator.repeatMode = getRepeatMode();
        playlistCreator.id = getClass().getName();

        Audio239660_PlaylistManager.setLoadedPlaylist(playlistCreator.build());

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239660_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239660_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239660_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239660_track_types);

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239660_playlist.json");

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Installs the current playlist in the list, scrolls to the saved listIndex (0 if none) and
     * runs any pending autoplay. This activity is passed three times to the adapter, as it
     * implements both adapter listener interfaces.
     */
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239660));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int savedNdx = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(savedNdx);
            }
        }

        if(playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on a different playlist,
            // so it never interrupts a track playing or paused on this playlist. The request is
            // consumed either way.
            if(autoPlayTrack >= 0) {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    // Start playback of selected track
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstTrackWhenReady = false;
            }
            else if(playFirstTrackWhenReady) {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(0);
                }

                playFirstTrackWhenReady = false;
            }
        }
    }

    /**
     * The pause button is shown only when playing is true and the service holds this playlist;
     * otherwise the play button is shown. When both buttons exist, exactly one is visible.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean result = false;

        if(playing && isCurrentPlaylistPlaying()) {
            // Show pause
            result = true;
        }
        else {
            // Show play
            result = false;
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if (result) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(result) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An active shuffle keeps the icon and tints it with the icon color; sequential or any other
     * mode resets the icon and uses the indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted with the icon
     * color, OFF and unknown modes with the indicator color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid mode changes update its text instead of queuing separate
     * toasts.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time labels are looked up on first use and cached.
     */
    private void setTotalTime(String totalTime){
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText keeps the last title so the state handlers can compare it with no_track; it is
     * also saved across recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Acts only once the time label is known: the timer is stopped and the label is left visible.
     */
    private void resetBlink() {
        if(blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Fills the dialog fields for a live stream, comparing info by reference with
     * ShoutcastInfo.empty(). Real info puts the song title under the item title after two line
     * separators and builds five lines: online for a non-zero status or offline, listeners, peak,
     * maximum and bitrate. Otherwise the title alone and an empty Shoutcast section are used.
     * Artist, album and year are cleared, and the description comes from the item.
     */
    private void setTrackInfoFromShoutcast(AudioItem item, ShoutcastInfo info) {
        if(info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Resets the progress and the current time label, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if(blinker != null) {
            blinker.start();
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over as is. If the service's
        // playlist equals this screen's field, it is handed over with the service's state.
        // Otherwise the new one is handed over only if it counts as the same as the service's; its
        // current index is first matched to the service's current track and set if valid. The
        // playback state is copied in both cases.
        if(audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if(currentPlaylist != null) {
                Playlist.checkState();
                if(!currentPlaylist.equals(playlist)) {
                    if(!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // Example: the service's list is at index 3, but its item 3 is not the
                    // service's current item; the new list is then searched for that item, and if
                    // it is absent, for its URI.
                    if(trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if(trackIndex == -1) {
                                // Try just matching by path as second attempt to find it.
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}

    // Synchronizes the cache states of the playlist's tracks with the player and the cached files
    final class CacheStatusTask extends AsyncTask {
        /**
         * Owning activity whose playlist and services the task reads; it must be set before
         * execute, and doInBackground reads those fields off the main thread.
         */
        Audio239660 activity;

        /**
         * Runs on the main thread after doInBackground; the list is redrawn only if a cache entry
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist row that has a ready cache entry and reconciles it: the downloaded
         * flag against the file on disk, queued items against auto-download, and playing or
         * streaming marks against the service's current track. Returns whether anything changed;
         * the loop stops early on cancel.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                // With caching disabled the file check is skipped, so every downloaded flag is
                // cleared: !(false && ...) is true.
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is decided against
                    // AudioItem.empty(), so a PLAYING or STREAMING mark on this playlist's rows
                    // becomes STOPPED.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // A downloaded flag without its file is cleared; a DOWNLOADED state
                            // without the flag gets the flag when the file exists and otherwise
                            // falls back to NONE.
                            if(activity.audioCacheService.isReady(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if(cacheItem.downloaded) {
                                    if(!(checkFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued remote items that are not live streams are requested when
                                // auto-download is on.
                                CacheItem.CacheState state = cacheItem.state;
                                if(canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other service state it is left
                            // unchanged.
                            if(samePlaylist && isCurrent) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the download flags are reconciled. Rows that already
                    // agree are skipped by continue, and every other ready row counts as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String path = audioItem.uri;
                            if(activity.audioCacheService.isReady(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if(cacheItem.downloaded) {
                                    if(checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(path, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }
}
