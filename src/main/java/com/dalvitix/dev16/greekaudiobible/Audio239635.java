/*
 * Runs a playlist screen with playback controls and connects it to two bound services:
 * AudioService, which plays tracks, and AudioCacheService, which downloads them. onStart binds
 * both services and registers local broadcast receivers, and onStop undoes each step. Until the
 * services answer, the screen uses local state. The playlist is either built at once from resource
 * arrays or loaded or expanded by Audio239635_PlaylistManager, which hands it back through a
 * static slot plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle and repeat modes
 * persist in a named preferences file. The track-info dialog and the ringtone flow
 * (write-settings, then storage permission) are multi-step sequences that pass state between
 * callbacks through fields.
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
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the transport buttons and as the playlist adapter's
 * item-click and context-menu callback. That is why refreshPlaylistAdapter passes this activity to
 * the PlaylistAdapter constructor three times.
 */
public class Audio239635 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private LocalBroadcastManager localBroadcastManager;
    private static boolean sShowInitialPrompt = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * When true, the options menu keeps the refresh item. It is set for expandable playlists and
     * carried across recreation through the saved-state bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was requested before the options menu existed.
     * onCreateOptionsMenu checks it and starts the progress once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance during a configuration change, and set
     * back to false in each onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track-info dialog is meant to be visible. The OK button and cancel clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info description. It is read from the live scroll view
     * when state is saved and reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the info dialog. They are kept in fields and in
     * the saved bundle so the dialog can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose information the fetch dialog is loading. It is set before
     * TRACK_INFO_FETCH_DIALOG is shown, and cleared when the info is shown, the fetch fails or it
     * is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * The lookup task that is currently running. It is cancelled when the fetch dialog is
     * cancelled and in onDestroy, so a late result does not reopen dialogs.
     */
    TrackInfoTask metadataTask;
    /**
     * The field is volatile, so a value written on another thread is seen by isNewHtml on the UI
     * thread. A live-stream uri equal to this value skips the network lookup and shows empty
     * stream info.
     */
    volatile String lastInvalidHtml;
    private Playlist playlist;
    private TrackInfoTask infoDialogHelper;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Static, so one helper is shared by every instance of this activity; isActivityEnabled asks
     * it whether the activity may run.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private Toast toast = null;
    /**
     * Display rotation captured in onCreate. It stays -1 when no default display is returned.
     */
    private int lastRotation = -1;

    @Override
    protected final boolean isActivityEnabled() {
        // Asks the shared helper whether this activity is enabled, passing the literal key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239635_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239635_activity_title);

        // When the controls stub is present, it is inflated before the button lookups below so
        // they can find controls that the music_controls layout supplies. setInflatedId(-1) leaves
        // the inflated root without an id.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(-1);
            View inflatedView = vs.inflate();
            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // The fields are still null on a fresh create, so this lookup runs. setPlayPauseVisibility
        // later reuses the same cached buttons, looking them up again only if they are null.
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
        // Previous, next, shuffle and repeat route to onClick as well; each is skipped without
        // error when the layout lacks it.
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote, under the same keys. A title that was showing
        // before recreation is put back at once, before any service connects.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // These three flags decide whether the refresh item exists and whether its progress
            // should start as soon as the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not trigger auto-play
        // again. A missing AutoPlayTrack extra yields -1, which means no track is requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so on this path only an explicit AutoPlayTrack index can start playback
        // without a tap.
        autoPlayPending = false;

        // When the playlist manager is already loading or expanding, no new request is sent; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver instead.
        if (! Audio239635_PlaylistManager.isLoadingOrExpanding(Audio239635.this)) {
            // An expandable playlist is one whose track types and files, read from resources, need
            // the manager service; other playlists are built directly below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio239635_track_types,
                    R.array.Audio239635_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean needRefresh = false;
                // The maximum age is 86,400,000 ms (24 hours) unless the track-info dialog is
                // showing or a fetch is pending, in which case 0 is passed to the manager.
                if (showingTrackInfo || pendingAudioItem != null) {
                    needRefresh = false;
                } else {
                    needRefresh = true;
                }
                loadPlaylist(needRefresh ? 86400000 : 0);
            } else {
                // A non-expandable playlist is built synchronously from the parallel title,
                // description, type and file arrays. It uses the stored shuffle and repeat modes
                // and takes the class name as its id, the same id startPlaylistExpand uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239635/playlist_351623_214224_239635";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio239635_track_files,
                        R.array.Audio239635_track_titles, R.array.Audio239635_track_descriptions,
                        R.array.Audio239635_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {

            // On a fresh start while the manager is busy, the flags are recomputed here because
            // there is no bundle to supply them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio239635_track_types,
                        R.array.Audio239635_track_files);
            }
            // The menu has not been created yet, so enableRefresh only records the request in
            // startProgressWhenReady, and onCreateOptionsMenu starts the progress later.
            if (Audio239635_PlaylistManager.isExpanding(this)) {
                enableRefresh();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLinearLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 tells applyColorTheme to take the primary colour from the toolbar theme
        // rather than from an argument.
        applyColorTheme(-1);
    }

    /**
     * A primaryColor of -1 means "derive from the toolbar theme"; any other value is used as
     * given. If the theme attribute resolves to 0, the colour fields keep their previous values.
     * The secondary colour is derived from the primary one through the theme, or equals it when
     * there is no toolbar theme.
     */
    private void applyColorTheme(int primaryColor) {

        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeId = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.primaryColor = ThemeUtils.getTextColor(themeId);
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // Seeds the secondary colour from the primary, so the two stay equal when no toolbar theme
        // is available.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeId = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.secondaryColor = ThemeUtils.getSecondaryColor(themeId, this.primaryColor);
        }

        // Play, pause, previous, next and both time and title texts use the primary colour.
        // Shuffle and repeat start in the secondary colour; updateShuffleIcon and updateRepeatIcon
        // switch them to primary when a mode is active.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {

        if (backgroundColor != -1) {
            this.toolbarBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyColorTheme(primaryColor);
    }

    /**
     * Always yields "audio_event": the literal is lower-cased and a suffix is appended.
     */
    private static String getEventPrefix() {

        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Read again on each start, so a change made in preferences while the activity was stopped
        // takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested is set before the asynchronous connection completes. A second
        // onStart before onServiceConnected therefore does not bind again, and onStop still
        // unbinds a binding that is only requested.
        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            // The start action carries player type 0. The same intent object later acts as the
            // binding intent, with BIND_AUTO_CREATE creating the service if it is not running.
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with the same flags, so onStop unbinds both services
            // together under one condition.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // Listens for five service broadcasts: state, now-playing text, position, track change
            // and error. AudioServiceReceiver tells them apart by action string.
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            // Receives the outcome broadcasts of SetRingtoneService, which setAsSound starts.
            final IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {

                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            // Receives the outcomes of load, save and expand requests that loadPlaylist,
            // savePlaylist and startPlaylistExpand send to the playlist manager.
            final IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from whatever audioService holds. onStop does not null it, so
        // after a restart this is the earlier instance until onServiceConnected replaces it.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio239635_PlaylistManager.getStatus(Audio239635.this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86_400_000);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout adLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLinearLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {

            if (! Audio239635_PlaylistManager.isSavingOrExpanding(Audio239635.this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceBindRequested) {

            // Both connections are unbound even when only a binding request is outstanding; the
            // flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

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
        // Nulling the cached title and seek-bar views forces fresh lookups. A null trackTitleView
        // also makes updatePlaybackUi take the title from the service again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress; a later onRestart or onCreate restarts it if the manager
        // is still expanding.
        disableRefresh();
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        stopTimeBlink();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is in progress; restoring it lets onCreate
        // skip the 24-hour reload while the fetch dialog is re-shown.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastInvalidHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist carrying only the path, modes and id, and publishes it through the
     * manager's static setCurrentPlaylist before the EXPAND intent is sent. The intent passes
     * resource ids for files, titles, descriptions and types, the JSON file name and a
     * save-after-expanding flag. PlaylistManagerReceiver picks up the result on PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {

        final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio239635_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239635/playlist_351623_214224_239635";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio239635_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio239635_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio239635_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio239635_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio239635_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239635_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress until disableRefresh runs on PLAYLIST_EXPANDED, ERROR_EXPANDING
        // or onStop.
        enableRefresh();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, which keeps the
     * RecyclerView's adapter instance. The saved first-visible index from savePlaybackState is
     * restored, and then pending auto-play is resolved.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio239635));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from the activity-private preferences that savePlaybackState writes; a
        // missing value scrolls to the top.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {

            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a service. If either is missing, nothing is
        // consumed, and onServiceConnected or a later call handles the request.
        if (playlist != null && audioService != null) {

            // An explicit index plays only when the service is stopped, or is paused on a
            // different playlist. For example, with AutoPlayTrack=3 and the service paused on this
            // same playlist, nothing starts, but the index is still reset to -1.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without an explicit index, playback from track 0 starts only when
                // autoPlayPending is set, under the same stopped-or-paused-elsewhere rule.
                if (! autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {

        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventPrefix();
        getString(R.string.Audio239635_activity_title);

        Analytics.logEvent("Audio", "Play", "Audio239635");
    }

    /**
     * The local current index always moves, but playback is requested only when the adapter
     * returns an item and the service reference exists. The service receives this playlist, start
     * position 0 and auto-play off, followed by a play action carrying the index.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Uses the adapter rather than the playlist to fetch the item, so an index outside the
        // adapter's range yields no item and no playback.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi replace the title with the
                // service's now-playing text.
                trackTitleView = null;

                // When the activity is not bound, it binds with the same play intent, and
                // onServiceConnected refreshes the UI; when bound, the UI is refreshed at once.
                if (!serviceBound) {

                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {

                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The stored values are enum constant names. PLAYLIST_MODE holds the shuffle mode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * A named file opened with MODE_PRIVATE, separate from the getPreferences file that holds the
     * list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {

        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the icon and
     * preferences, using a synchronous commit. A toast follows only for non-empty feedback; the
     * menu paths pass null and show none.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String feedback) {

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

                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Shuffling the local playlist reorders it at once. The service's playlist is shuffled as well
     * only when there is no local playlist to compare with, or its order differs from the local
     * one. The icon, the stored preference and an optional toast follow.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String feedback) {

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
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The playlist and
     * service fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {

                mode = playlist.repeatMode;
            } else if (audioService != null) {

                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Mirrors getRepeatMode for shuffle, with SEQUENTIAL as the default; the same valueOf rule and
     * null-only fallbacks apply.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {

                mode = playlist.shuffleMode;
            } else if (audioService != null) {

                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION),
     * together with the playlist's playback state and current index. Nothing is written until a
     * layout manager exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            int iniScrollViewPos =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (iniScrollViewPos == RecyclerView.NO_POSITION) {
                iniScrollViewPos = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putInt("listIndex", iniScrollViewPos);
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
     * Index used with TrackNames to produce the fallback share title when no other text could be
     * built.
     */
    int lastTrackIndex = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

            if (startProgressWhenReady) {
                enableRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem shuffleModeItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(modeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before the expansion replaces the playlist, so the list
            // can return to it afterwards.
            case R.id.refresh: {

                savePlaybackState();
                startPlaylistExpand();
                handled = true;
                getEventPrefix();
                getString(R.string.Audio239635_activity_title);

                Analytics.logEvent("Audio", "Refresh", "Audio239635");

                Analytics.logAction("Audio", "Refresh", null);
                break;
            }
            case R.id.stop: {

                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // handled stays false here, so the superclass also sees the shuffle selection.
            case R.id.shuffle_mode_off: {

                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {

                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat cases do nothing without a playlist, and in that case they fall through
            // to the superclass as unhandled.
            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {

                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Share text is chosen in order. First comes the service's now-playing text, unless it
            // is empty or equals the no_track placeholder, with the item uri appended when the
            // item is remote. Next comes the local current item through buildNowPlayingText. Last
            // comes a TrackNames title for lastTrackIndex.
            case R.id.share: {

                String program = "";
                String title;

                if (audioService != null && audioService.hasTrack()) {

                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        program = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (program.length() > 0) {
                            program += " ";
                        }
                        program += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        program = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (program.length() == 0) {
                    title = TrackNames.getName(this, lastTrackIndex);
                    program = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, program);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when the service exists, a local playlist exists and the two are the same
     * playlist. It gates most UI updates and all AudioServiceReceiver handling.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs both the ringtoneEnabled flag and telephony. The sound
                // flags start false, and shareEnabled starts true.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {

            Intent intent;
            PendingIntent pendingIntent;
            AudioItem audioItem;
            final int itemGroupId = item.getGroupId();
            if (itemGroupId != 6) {
                switch (itemGroupId) {

                    case 1: {
                        // When settings are already writable, the flow moves on to the storage
                        // permission; otherwise it first asks for write-settings access. In both
                        // cases the group number is passed as the request and the track index as
                        // the type that setAsSound later receives.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {

                                requestStoragePermission(1, trackIndex);
                            } else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }
                        break;
                    }

                    case 2: {
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {

                                requestStoragePermission(2, trackIndex);
                            } else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }
                        break;
                    }

                    case 3: {
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {

                                requestStoragePermission(3, trackIndex);
                            } else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }
                        break;
                    }

                    // Shares text for the chosen row, not the playing one. A missing item or
                    // playlist shows an error toast and no chooser is started.
                    case 4: {
                        intent = null;
                        if (shareEnabled) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String program = buildNowPlayingText(audioItem);
                                    if (program.length() == 0) {
                                        String title = TrackNames.getName(this, lastTrackIndex);
                                        program = getString(R.string.listening_to, title);
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, program);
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
                    }

                    // The play intent is wrapped in a PendingIntent with a fresh IdGenerator
                    // request code, so it is not merged with earlier pending intents for the same
                    // service. The cache service fires it once the download allows playback. Local
                    // files and live streams are skipped.
                    case 11: {
                        // download to the cache, then start playback
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String playTitle = audioItem.title;
                                intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio239635_PlaylistManager.getActionPrefix());
                                if (playTitle != null && !playTitle.isEmpty()) {
                                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", playTitle);
                                }
                                // The play intent also carries a pending LOAD intent for the
                                // playlist file, so the playlist can be loaded from its saved JSON
                                // when playback starts.
                                Intent loadIntent = Audio239635_PlaylistManager.createLoadIntent(
                                        Audio239635.this, "Audio239635_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(
                                        Audio239635.this, IdGenerator.next(), loadIntent, 0);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                                pendingIntent = PendingIntent.getService(Audio239635.this,
                                        requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // Uses the bound cache service when available; otherwise the
                                    // same download is requested through a DOWNLOAD intent with
                                    // AUTOPLAY set and the pending play intent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri,
                                                false, true, pendingIntent);
                                    } else {

                                        Intent cacheIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventPrefix();
                                    getString(R.string.Audio239635_activity_title);

                                    Analytics.logEvent("Audio", "Play", "Audio239635");
                                } else {

                                    Toast.makeText(Audio239635.this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Queues a download without playback, for remote non-live items only, through
                    // the bound service or a DOWNLOAD intent with AUTOPLAY false.
                    case 12: {
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri);
                                } else {

                                    Intent cacheIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; with no binding the request is
                    // dropped.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {

                        playTrack(trackIndex);
                        getEventPrefix();
                        getString(R.string.Audio239635_activity_title);

                        Analytics.logEvent("Audio", "Play", "Audio239635");
                        break;
                    }
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current track, so a menu on another row cannot stop unrelated
                    // playback.
                    case 16: {
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset. For any other track only the cached progress is reset, which needs
                    // the cache service. The list is redrawn only when something was reset.
                    case 18: {
                        // jump back to the start of the track
                        if (audioService != null && playlist != null) {
                            boolean progressReset = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                progressReset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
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
                    // Deletes the cached file through the bound service or a DELETE intent.
                    case 19: {
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFile(audioItem.uri);
                                } else {

                                    final Intent cacheIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingAudioItem = audioItem;
                    showDialog(TRACK_INFO_FETCH_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * pendingPermissionRequest holds the context-menu group (1 ringtone, 2 notification, 3 alarm)
     * and pendingPermissionType the track index. Both return to -1 when a flow finishes or is
     * cancelled, and they are not written to the saved-state bundle.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * When storage access is already granted, setAsSound runs at once with the group mapped to a
     * RingtoneManager type. Otherwise the system request uses the group number as its request
     * code, so onRequestPermissionsResult can map it back; a rationale dialog may come first.
     */
    private void requestStoragePermission(int permissionRequest, int permissionType) {

        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = permissionType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio239635.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Only the OK button goes on to the system request; Cancel, any other button and
                // dismissal reset both pending fields.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio239635.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(Audio239635.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {

            switch (permissionRequest) {
                case 1: {

                    setAsSound(permissionType, RingtoneManager.TYPE_RINGTONE);
                    break;

                }
                case 2: {

                    setAsSound(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                }
                case 3: {

                    setAsSound(permissionType, RingtoneManager.TYPE_ALARM);
                    break;

                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by buttonId; back or
     * outside-touch dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Stores the pending request, then asks the user to open the system screen that grants this
     * package the right to modify system settings.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int permissionType) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = permissionType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                                // onActivityResult matches on this request code to resume the flow.
                                startActivityForResult(intent, RC_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Devices below API 23 have no runtime write-settings check, so this returns true there.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {

            return Settings.System.canWrite(this);
        } else {

            return true;
        }
    }

    /**
     * Clears the task and pending state at once, then posts the dialog work to handler. The
     * handler was created with the activity, so removeDialog and showDialog run on that thread
     * even when a listener calls this from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {

        metadataTask = null;
        pendingAudioItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(TRACK_INFO_FETCH_DIALOG);

                    // A null value, or the empty-info object compared by reference, gives a
                    // title-only dialog with no stream section. Otherwise the song title is
                    // appended after two line separators, and five lines of status, listener
                    // counts and bitrate form the stream section.
                    if (si == null || si == ShoutcastInfo.empty()) {

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (si.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + si.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online and zero as offline.
                        trackInfoShoutcast = getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, si.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, si.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, si.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog; the scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The analytics label records whether the item's uri differs from
                    // lastInvalidHtml.
                    if (isNewHtml(item.uri)) {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Returns true for any non-null uri that differs from lastInvalidHtml. While that field is
     * null, every non-null uri counts as new; a null uri never does.
     */
    private boolean isNewHtml(String responseUrl) {

        return (responseUrl != null && !responseUrl.equals(lastInvalidHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            }
            // Cancelling the progress dialog acts only while a task exists. It cancels the task,
            // drops the pending item and removes the dialog so the next fetch gets a fresh one.
            case TRACK_INFO_FETCH_DIALOG: {
                final ProgressDialog popup = new ProgressDialog(this);
                dialog = popup;
                popup.setMessage(getString(R.string.getting_track_info));
                popup.setIndeterminate(true);
                popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingAudioItem = null;

                            removeDialog(TRACK_INFO_FETCH_DIALOG);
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
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, stream and description each follow one rule: with a
                    // non-empty value the heading, divider and text are visible; with an empty or
                    // null value all three are hidden.
                    View layout = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    layout = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (layout != null) {
                            layout.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the dialog has laid out
                            // its text; scrolling before layout would have no height to move
                            // through.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (layout != null) {
                            layout.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case TRACK_INFO_FETCH_DIALOG: {

                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    // A live stream with a new uri starts a MetadataTask on that uri. A uri equal
                    // to lastInvalidHtml shows the dialog at once with empty stream info.
                    if (item.type.isLiveStream()) {

                        if (isNewHtml(item.uri)) {

                            pendingAudioItem = item;

                            final MetadataTask.LoadListener listener = new Audio239635_DownloadTrackInfoListener(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {

                        pendingAudioItem = item;

                        final MetadataListener listener = new Audio239635_MetadataTrackInfoListener(this, item);

                        // Asset paths are prefixed with the playlist folder when it is non-empty;
                        // for example, folder "audio" and uri "a.mp3" open "audio/a.mp3". Other
                        // non-live items are read by FileInfoLoader from their uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String uriPath = item.uri;
                                String audioPath = (playlist != null) ? playlist.folder : null;
                                String assetPath;
                                if (audioPath != null && !"".equals(audioPath)) {
                                    assetPath = audioPath + "/" + uriPath;
                                } else {
                                    assetPath = uriPath;
                                }
                                AssetFileDescriptor afd;
                                afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (final IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingAudioItem = null;

                                if (handler != null) {
                                    handler.post(new Audio239635_TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {

                            FileInfoLoader task = new FileInfoLoader(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {

                    if (handler != null) {
                        handler.post(new Audio239635_UnableToGetInfoRunnable(this));
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * These dialog ids are passed to showDialog and removeDialog. RC_MANAGE_WRITE_SETTINGS is the
     * result code that onActivityResult waits for after the settings screen.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_FETCH_DIALOG = 3;
    private static final int RC_MANAGE_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case RC_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports telephony when the manager is unavailable or the phone type is anything but
     * PHONE_TYPE_NONE; a device with PHONE_TYPE_NONE gets false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Needs mounted external storage, a valid index and an existing item. Live streams are
     * refused, and so are ringtones on devices without telephony. Each failure shows a toast
     * naming the sound type. Otherwise the item, folder and type are sent to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ( (! hasTelephony()) &&
                            soundType == RingtoneManager.TYPE_RINGTONE ) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);

                    return;
                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller passes one of the three RingtoneManager constants; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Builds the title with whichever of album, artist and year are present, in that order. For
     * example, title "John 3" with album "Gospels" and year "2001" but no artist gives "John 3
     * (Gospels, 2001)". Remote items append a space and the uri, and an item without a title uses
     * its uri. The result is always wrapped in listening_to, even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && album.length() > 0;
                boolean hasArtist = (artist != null) && artist.length() > 0;
                boolean hasYear = (year != null) && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    message = title + " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += (", " + artist);
                        }
                        if (hasYear) {
                            message += (", " + year);
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += (", " + year);
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }

                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {

                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {

                    message = audioItem.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio239635_activity_title);

                    Analytics.logEvent("Audio", "Play", "Audio239635");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can start the progress later.
     */
    private void enableRefresh() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view when present and cancels any deferred request.
     */
    private void disableRefresh() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop nulls it. When the service is not
     * playing this playlist, everything resets: the bar is disabled at 0, both times read 0:00 and
     * the title shows no_track.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService == null || ! isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {

                // The seek bar's maximum is the track duration, so progress values map one-to-one
                // onto playback positions in the same unit that TimeFormat formats.
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when the title view was reset or no
                // real title is showing, so a newer error or status text is not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // A reported position or duration of -1 is shown as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                pos = audioService.getDuration();
                if (pos != -1) {
                    setTotalTimeText(TimeFormat.format(pos));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second progress updater only while playing; the updater
                    // reschedules itself until playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. They seek the service when it is on this playlist, and
                    // the time label follows the drag in every case.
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

            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(final long refreshMillis) {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.action.LOAD",
                null, this, Audio239635_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239635_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMillis);
        startService(intent);
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.action.SAVE",
                null, this, Audio239635_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
                "Audio239635_playlist.json");
        Audio239635_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Points the service at the reloaded playlist, keeping its current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different Playlist object that is not the same playlist, it is
        // left untouched. For the same playlist, the service's index is kept if it still points at
        // the playing item. Otherwise the playing item is looked up in the new list, first by item
        // and then by uri, and a valid result becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (! servicePlaylist.equals(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state before the service is
                // switched to it, so state checks keep their answer.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when state is true and the
     * service is playing this playlist.
     */
    private void setPlayPauseVisibility(boolean state) {

        final boolean playing = (state && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable with the secondary tint. SHUFFLE keeps the
     * current drawable and switches to the primary tint to show the mode is active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {

            Drawable d;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    ib.setImageDrawable(d);
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    ib.setImageDrawable(d);
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the repeat drawable with the secondary tint, ONE_TRACK the repeat-one drawable with
     * the primary tint, and ALL_TRACKS the repeat drawable with the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {

            Drawable d;
            switch (repeatMode) {
                case OFF: {
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    iv.setImageDrawable(d);
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the message instead of queueing a toast
     * per tap.
     */
    private void showToast(String message) {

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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText records every title set here. It is saved across recreation and compared with the
     * no_track string to decide whether a real title is showing.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Forces the time label visible after stopping, so blinking never leaves it hidden partway
     * through a cycle.
     */
    private void stopTimeBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's
     * playlist, reapply the stored modes, sync the service and rebuild the list. NOT_LOADED starts
     * an expansion. ERROR with status ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // By operator precedence, the flag becomes false when there is no service, or when
                // the service holds a different playlist. It stays true when the service has no
                // playlist at all.
                boolean wasPlayingCurrentPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlayingCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio239635_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIcon(shuffleMode);
                    updateRepeatIcon(getRepeatMode());

                    // Only a loaded playlist is saved back here. Expansion already saves through
                    // the SAVE_AFTER_EXPANDING extra.
                    savePlaylist();
                    // A true flag means audioService was non-null when it was computed, so the
                    // service is reattached to the adopted playlist object.
                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // A paused session on this playlist starts the blinking time again after the
                    // reload.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHandler != null) {
                                    blinkHandler.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlayingCurrentPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlayingCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist expandedPlaylist = Audio239635_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    updateShuffleIcon(shuffleMode);
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                disableRefresh();
            } else if (! "com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev16.greekaudiobible.Audio239635.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            disableRefresh();
                            break;
                        }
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

    /**
     * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED
     * updates the controls for Preparing, Playing, Paused or Stopped and then redraws the list.
     * POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and
     * ERROR shows its message. TRACK_CHANGED matches no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {

                if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                    intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    // The state string is converted with valueOf, which throws for a missing or
                    // unknown state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisibility(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // A full refresh here also restarts the progress updater, which only runs
                        // while the service reports playing.
                        case Playing: {
                            updatePlaybackUi();
                            setPlayPauseVisibility(true);
                            stopTimeBlink();
                            break;
                        }
                        case Paused: {
                            setPlayPauseVisibility(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        }
                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before being reset. A real title is blanked, while the no_track
                        // placeholder is left as it is.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            setPlayPauseVisibility(false);
                            stopTimeBlink();
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked when the service is
                    // stopped and a real title is already showing, which matches the Stopped
                    // handling.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitleText(text);
                } else if (! "com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (! "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * An index of -1 means no pending request. It is set from the launch intent and reset once
     * refreshPlaylistAdapter or onServiceConnected uses it.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The service instance is taken from the binder's serviceRef; get() may yield null,
            // which the following checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            }

            // If the service has no playlist or an empty one, it receives the local playlist. If
            // it holds the same playlist, the activity adopts the service's object so both share
            // one current index and order. A different non-empty playlist is left playing.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending explicit index, or else a pending start from track 0, is played once,
                // now that both the playlist and the service exist.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    /**
     * When true, track 0 starts once both the service and a playlist are available; onCreate
     * clears it.
     */
    private boolean autoPlayPending;

    private AudioCacheUpdateTask cacheUpdateTask;

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state, on a background thread. It returns whether the list needs redrawing, and
     * onPostExecute redraws it on the UI thread. The activity field must be set before execute,
     * because doInBackground reads it at once.
     */
    final class AudioCacheUpdateTask extends AsyncTask {
        Audio239635 activity;

        @Override
        protected final Object doInBackground(Object[] data) {

            Playlist currentPlaylist = activity.playlist;
            boolean updateUi = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentAudioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends the scan
                    // at the next item.
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isSameItem = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.isReady(filename)) {
                                CacheItem ci = activity.audioCacheService.getItem(filename);
                                // A record marked downloaded is reset when caching is disabled or
                                // its file is missing. For example, with caching off every
                                // downloaded record becomes not downloaded and the list is
                                // redrawn.
                                if (ci.downloaded) {
                                    if (!(cache && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists())) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        updateUi = true;
                                    }
                                } else {
                                    // A record in state DOWNLOADED without the flag gets the flag
                                    // when its file exists, or state NONE otherwise.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cache && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists()) {
                                            activity.audioCacheService.setDownloaded(filename, true);
                                        } else {
                                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        updateUi = true;
                                    }
                                }
                                CacheItem.CacheState status = ci.state;
                                // Queued items are requested only when auto-download is on and the
                                // item is remote and not a live stream. A PLAYING or STREAMING
                                // record for anything but the service's current item on this
                                // playlist becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {

                                    if (audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isSameItem)) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                            // The service's current item takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isSamePlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUi = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a service, only the downloaded flags and the DOWNLOADED state are
                    // reconciled; playback statuses are left as they are.
                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (activity.audioCacheService.isReady(filename)) {
                                CacheItem ci = activity.audioCacheService.getItem(filename);
                                if (ci.downloaded) {
                                    if (!(cache && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists())) {

                                        activity.audioCacheService.setDownloaded(filename, false);
                                        updateUi = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cache && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists()) {

                                        activity.audioCacheService.setDownloaded(filename, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(updateUi);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updateUi = ((Boolean) result).booleanValue();
            // A cancelled task, or one with nothing changed, does not touch the list.
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. blinkHandler is
     * started while paused, and stopTimeBlink stops it and leaves the label visible.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive an unbind between
     * onStop and the next connection.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBound is set by the connection callback, and serviceBindRequested as soon as
     * bindService is called. onStop checks both so that it also unbinds a binding that is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * Feature switches for the context-menu entries; the sound entries are off and both share
     * options are on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with the activity, so runnables posted from track-info callbacks run on the
     * activity's thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the position once per run and reschedules itself every 1000 ms only while playing. The
     * chain ends when playback stops, the seek bar is nulled or the service is gone. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String text = TimeFormat.format(seekPos);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int toolbarBackgroundColor;
    /**
     * Tint colours used until applyColorTheme replaces them from the theme or from applyColors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // On connect, the shared cache index file is selected first, and then this activity's
            // own cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");

                audioCacheService.loadAndMerge("Audio239635_cache.dat");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            infoDialogHelper = null;
        }
    };
}
