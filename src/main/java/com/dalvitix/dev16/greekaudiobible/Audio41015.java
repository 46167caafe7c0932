/*
 * Shows a track list in a RecyclerView with a control bar that drives a bound AudioService, and
 * uses a bound AudioCacheService for downloads. onStart binds both services and registers three
 * local broadcast receivers, and onStop undoes this. An expandable list is loaded, expanded and
 * saved as Audio41015_playlist.json by Audio41015_PlaylistManager, whose broadcasts make
 * PlaylistManagerReceiver adopt the result and hand it to the service; other lists are built
 * directly from resource arrays. Shuffle and repeat modes persist in shared preferences. Track
 * info goes from a context-menu pick to pendingItem, a progress dialog that starts a lookup task,
 * and the info dialog.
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
 * The activity is its own click listener for the control buttons, and updateAdapter passes it to
 * PlaylistAdapter, which reports row taps to onItemClick and context-menu requests to
 * onCreateItemContextMenu.
 */
public class Audio41015 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the animation once it finds the item. It is saved with the instance state, so an
     * animation requested before a rotation is shown again afterwards.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is set from
     * Playlist.isExpandable in onCreate or restored from the bundle; when it is false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean refreshNeeded;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null whenever the menu has no refresh item; startRefreshAnimation and stopRefreshAnimation
     * use it to expand or collapse the item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track arrays describe an expandable playlist; it decides whether onRestart
     * reloads or re-expands the list and whether onStop writes it to file.
     */
    private boolean playlistExpandable;

    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's own
     * object, and PlaylistManagerReceiver with the manager's result, so a reference taken earlier
     * may no longer be the displayed list.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    private boolean pendingPlay;
    int lastTrackIndex = -1;
    /**
     * Hold a ringtone request while permission prompts are open. Type 1, 2 or 3 selects ringtone,
     * notification sound or alarm sound, and the same number doubles as the permission request
     * code. -1 means no request is pending; the handlers that finish or abandon a request reset
     * both fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track to start once both the service and the list are ready, read from the "AutoPlayTrack"
     * extra on first creation only; -1 means none. onServiceConnected or updateAdapter consumes it
     * and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private boolean retainingConfig;
    /**
     * One toast reused by showStatusToast, so repeated shuffle or repeat taps update a single
     * toast rather than creating a new one each time.
     */
    private Toast statusToast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view was missing. It is saved
     * with the instance state, and comparing it with the no_track string tells whether a real
     * title is showing.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Control-bar tints: activeColorValue for play, pause, previous, next and any mode indicator
     * that is on, inactiveColor for mode indicators that are off. The initial values last only
     * until applyThemeColors runs at the end of onCreate.
     */
    private int backgroundColor;
    private int activeColorValue = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Set by playerConnection and cleared only in onDestroy, so between onStop and the next
     * connection it still refers to the earlier service object.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart and playTrack do not bind again before the
     * connection arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceStartRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set by cacheConnection. When it is null, download and delete requests fall back to starting
     * AudioCacheService with intents, while a cancel request is skipped.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private TrackInfoTask pendingCacheCallback;

    /**
     * Switches for the row context menu; each one gates both the entry added in
     * onCreateItemContextMenu and its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Visibility that titleBlinker gives the current-time view on its next tick; flipped on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and onPrepareDialog use it to run dialog changes there.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    @Override
    protected final boolean isActivityEnabled()
    {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio41015_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the control bar and the list, restores saved state, then gets a playlist in one of
     * three ways: by asking the manager to load the saved file, by building it directly, or by
     * waiting for a load that is already running. No service is bound here; that happens in
     * onStart, so a track to play is only remembered at this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41015_activity_title);

        // The control bar comes from a ViewStub that is replaced by the music_controls layout;
        // when the layout has no such stub, nothing is inflated here.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(-1);
            View content = stub.inflate();
            if (content == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other four controls
        // are looked up only to attach this activity as their click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in many other methods, so audio_main
        // must contain R.id.recycler. setHasFixedSize tells RecyclerView that changes to the
        // adapter do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // Set when a saved track-info request survives recreation; together with showingTrackInfo
        // it makes the playlist load below use an age limit of 0.
        boolean isTrackInfoPending = false;
        if (savedInstanceState != null)
        {
            // The keys here mirror those written in onSaveInstanceState; a missing key gives null,
            // false or the stated default of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                isTrackInfoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved status line again, which also refills statusText.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on first creation: a recreated activity ignores the launch extra, so a
        // rotation does not start the track a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlay = false;
        // When the manager is idle this activity starts the work itself; otherwise the running
        // load or expansion answers later through PlaylistManagerReceiver.
        if (!Audio41015_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41015_track_types, R.array.Audio41015_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 24L * 60 * 60 * 1000 = 86,400,000 ms, one day. When the info dialog is open or a
                // lookup is pending, 0 is passed instead.
                long maxAgeMillis = showingTrackInfo || isTrackInfoPending ? 0L : 24L * 60L * 60L * 1000L; // one day
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved shuffle and repeat modes, so no manager broadcast follows and the
                // adapter is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41015/playlist_351623_214224_41015";
                Playlist.PlaylistExpander loadItems = expander.addTracks(this, R.array.Audio41015_track_files, R.array.Audio41015_track_titles, R.array.Audio41015_track_descriptions, R.array.Audio41015_track_types);
                loadItems.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadItems.shuffleMode = getShuffleMode();
                loadItems.repeatMode = getRepeatMode();
                // The id is this class's name, the same id that expandPlaylist gives its list.
                loadItems.id = getClass().getName();
                playlist = loadItems.build();
                updateAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Without a bundle these flags have no restored values, so both are computed from
                // the track arrays; the chained assignment gives them the same result.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio41015_track_types, R.array.Audio41015_track_files);
            }
            // refreshMenuItem stays null until onCreateOptionsMenu runs, so here the call normally
            // only sets startProgressWhenReady.
            if (Audio41015_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to read the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets activeColorValue from the argument, or from the toolbar theme when the argument is -1,
     * derives inactiveColor from it, and tints every control. When R.attr.toolbar_theme resolves
     * to 0, no theme colour is read and inactiveColor simply equals activeColorValue.
     */
    private void applyThemeColors(int toolbarTextColor)
    {
        if (toolbarTextColor == -1)
        {
            int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                activeColorValue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        }
        else
        {
            activeColorValue = toolbarTextColor;
        }
        // inactiveColor starts equal to the active colour and is replaced only when a toolbar
        // theme is found.
        inactiveColor = activeColorValue;

        int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), activeColorValue);
        }

        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null)
        {
            buttonView.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null)
        {
            buttonView.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColorValue);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColorValue);
        }
        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null)
        {
            buttonView.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null)
        {
            buttonView.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
        {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null)
        {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColorValue);
        }
    }

    /**
     * A toolbarColor of -1 leaves the control-bar background as it is; toolbarTextColor is passed
     * on unchanged, where -1 again means the theme colour.
     */
    @Override
    protected final void applyColors(int toolbarColor, int toolbarTextColor)
    {
        if (toolbarColor != -1)
        {
            backgroundColor = toolbarColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null)
            {
                view.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * Returns "audio_event"; the literal is lower-cased on every call.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the audio service is playing. doInBackground returns true when any record changed,
     * and onPostExecute then redraws the list. The pass reads the playlist and both services
     * through its activity field on the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio41015 activity;

        @Override
        protected final Boolean doInBackground(Void... voids)
        {
            boolean cacheSyncResults = false;
            // Without a playlist or a cache service nothing is checked and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                final boolean enableCacheManager = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioItem activeItem;
                String itemUri;
                CacheItem item;
                if (activity.audioService != null)
                {
                    // With a service, each item is also compared with the one the service is
                    // playing; when the service plays another list, its current item is not used
                    // and AudioItem.empty() is compared instead.
                    boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    activeItem = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the loop between items.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            itemUri = audioItem.uri;
                            boolean isActiveItem = audioItem.isSameAs(activeItem);
                            // Only records for URIs that the cache service reports as ready are
                            // touched.
                            if (activity.audioCacheService.isReady(itemUri))
                            {
                                item = activity.audioCacheService.getItem(itemUri);
                                boolean cacheChanged = false;
                                // A record marked downloaded keeps that mark only if the cache is
                                // enabled and its file exists at getPath; otherwise the mark is
                                // cleared. With the cache manager disabled, every downloaded mark
                                // is cleared this way.
                                if (item.downloaded)
                                {
                                    boolean validCachedFile = false;
                                    if (enableCacheManager && activity.audioCacheService != null && item.fileName != null && (item.fileName.length() > 0))
                                    {
                                        String filename = activity.audioCacheService.getPath(item.fileName);
                                        File file = new File(filename);
                                        if (file.exists())
                                        {
                                            validCachedFile = true;
                                        }
                                    }
                                    if (!validCachedFile)
                                    {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // This branch handles state DOWNLOADED without the downloaded
                                    // mark: an existing file restores the mark, and a missing one
                                    // resets the state to NONE. Either way the record counts as
                                    // changed.
                                    boolean validCachedFile = false;
                                    if (enableCacheManager && activity.audioCacheService != null && item.fileName != null && (item.fileName.length() > 0))
                                    {
                                        String filename = activity.audioCacheService.getPath(item.fileName);
                                        File file = new File(filename);
                                        if (file.exists())
                                        {
                                            validCachedFile = true;
                                        }
                                    }
                                    if (validCachedFile)
                                    {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // status is read from the item object fetched at the top of this
                                // iteration.
                                CacheItem.CacheState status = item.state;
                                // With auto-download on, a queued item is requested only when it
                                // is remote and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    boolean canDownload = audioItem.isRemote() && !audioItem.type.isLiveStream();
                                    if (canDownload)
                                    {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // A record left PLAYING or STREAMING for a track that is not
                                    // the active one of this list is set to STOPPED.
                                    if (!playingCurrentList || !isActiveItem)
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }

                                if (cacheChanged)
                                {
                                    cacheSyncResults = true;
                                }
                            }
                            // The active track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when it is paused. In any other service
                            // state, continue skips the result flag. This block runs even when the
                            // cache service did not report the URI as ready.
                            if (playingCurrentList && isActiveItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }
                                cacheSyncResults = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run; records that are neither
                    // marked downloaded nor in state DOWNLOADED are skipped by continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            itemUri = audioItem.uri;
                            if (activity.audioCacheService.isReady(itemUri))
                            {
                                item = activity.audioCacheService.getItem(itemUri);
                                boolean cacheChanged = false;
                                if (item.downloaded)
                                {
                                    boolean validCachedFile = false;
                                    if (enableCacheManager && activity.audioCacheService != null && item.fileName != null && (item.fileName.length() > 0))
                                    {
                                        String filename = activity.audioCacheService.getPath(item.fileName);
                                        File file = new File(filename);
                                        if (file.exists())
                                        {
                                            validCachedFile = true;
                                        }
                                    }
                                    if (!validCachedFile)
                                    {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean validCachedFile = false;
                                    if (enableCacheManager && activity.audioCacheService != null && item.fileName != null && (item.fileName.length() > 0))
                                    {
                                        String filename = activity.audioCacheService.getPath(item.fileName);
                                        File file = new File(filename);
                                        if (file.exists())
                                        {
                                            validCachedFile = true;
                                        }
                                    }
                                    if (validCachedFile)
                                    {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                else
                                {
                                    continue;
                                }

                                if (cacheChanged)
                                {
                                    cacheSyncResults = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheSyncResults);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread, and a cancelled task updates nothing. The whole list is redrawn
         * because any row may have changed.
         */
        @Override
        protected final void onPostExecute(Boolean boolResult)
        {
            if (!isCancelled())
            {
                boolean cacheChanged = boolResult;
                if (cacheChanged && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Binds both services at most once per start, registers each of the three local receivers if
     * it is not registered yet, then refreshes the controls. Registration is tested against null
     * because onStop unregisters each receiver and nulls its field.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStartRequested blocks a second bind while the first connection is still pending;
        // onStop clears it after unbinding.
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;
            // The START action and PLAYER_TYPE 0 travel with the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running. The cache service is bound under the same
            // flag, and onStop unbinds both together.
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Only these five AudioService actions reach AudioServiceReceiver, and only through
            // LocalBroadcastManager, so they must be sent from within this process.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager results for this list; every action carries the Audio41015.PlaylistManager
        // prefix.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is only cleared in onDestroy, so after a restart this first refresh still
        // uses the earlier service reference until playerConnection replaces it.
        refreshPlayerUi();
    }

    /**
     * Handles the audio service binding. On connect it stores the service, reconciles the playlist
     * between activity and service, and plays any remembered track. Disconnect only clears
     * serviceBound; audioService keeps its old value.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The binder is cast to ServiceBinder and its serviceRef is read; the result may be
            // null, so the later steps check audioService.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null)
            {
                // When the service is paused on this list the blink is stopped, the same response
                // AudioServiceReceiver gives to Paused.
                if (isPlayingCurrentPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.stop();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist playlistFromAudioService = audioService.getPlaylist();
                // A service that already has a non-empty list keeps it, unless it isSamePlaylist ours. In
                // that case the service's object is adopted so both share one current index and
                // state. An empty or missing service list is replaced by ours.
                if (playlistFromAudioService != null && playlistFromAudioService.size() != 0)
                {
                    boolean isCurrentPlaylistFromService = playlist.isSamePlaylist(playlistFromAudioService);
                    if (isCurrentPlaylistFromService)
                    {
                        playlist = playlistFromAudioService;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlistFromAudioService);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A launch track index takes priority over pendingPlay, and both are consumed here
                // so updateAdapter does not start them again. If the playlist is still loading,
                // this whole block is skipped and updateAdapter handles the index once the list
                // arrives.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlay = false;
                }
                else if (pendingPlay)
                {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
            // The indicators are drawn from the saved preferences, through getShuffleMode and
            // getRepeatMode, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Coming back from the stopped state, an expandable list is reconciled with the manager:
     * status EXPANDED starts a new expansion, SAVED a load with a limit of 86,400,000 ms, and any
     * other status does nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio41015_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000); // one day
            }
        }
    }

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

    /**
     * Saves the list position, playback state and current index to preferences on every pause, so
     * updateAdapter can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Loads an ad into the same contentAdLayout that onCreate uses.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Releases what onStart acquired: the list is saved unless the manager is already saving or
     * expanding, the cache sync is cancelled, both services are unbound, the three receivers are
     * unregistered, and the cached seek bar and title views are dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio41015_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound under the same flags that guarded the binds in onStart and
        // playTrack.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes refreshPlayerUi and setTrackTitle look the views up again after a
        // restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running track-info task with interruption and drops the pending item and the
     * service reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        // The time blink is stopped so its timer does not keep running for a destroyed activity.
        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is written only while a lookup is in
     * progress, and the scroll offset is taken from the live dialog only while it is showing;
     * otherwise that key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInvalidUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a full rebuild of the expandable list through the manager service from the track
     * resource arrays. SAVE_AFTER_EXPANDING makes the manager also write the result to
     * Audio41015_playlist.json. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // The manager gets an expander with no tracks added; it carries only the folder path, load
        // mode, saved modes and the class-name id, while the track arrays travel as resource ids
        // in the extras.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41015_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41015/playlist_351623_214224_41015";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // setCurrentPlaylist runs before startService, so the manager already holds the expander's
        // list when the EXPAND intent arrives.
        Audio41015_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41015_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41015_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41015_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41015_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41015_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation starts now; a PLAYLIST_EXPANDED broadcast or an ERROR broadcast
        // with ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter on first use, scrolls to
     * the saved position, then starts a remembered track if the service is free.
     * PlaylistManagerReceiver and the non-expandable path of onCreate call it each time playlist
     * is replaced.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41015));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaylistState in onPause and before a refresh.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null)
            {
                listLayoutManager.scrollToPosition(scrollIndex);
            }
        }
        // A remembered track plays only when the service is stopped, or paused on a different
        // list; otherwise the request is dropped. For example, autoPlayTrackIndex 3 while the
        // service plays another list leaves playback alone and still resets the index to -1.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(playingPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (pendingPlay)
            {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(playingPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return; // exit early
            }
            pendingPlay = false; // only here if any handling occurred
        }
    }

    /**
     * A negative position, such as -1, is ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio41015_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41015");
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service and sends a play
     * intent with TRACK_INDEX. The index moves even when nothing is sent, which happens when the
     * adapter has no item at position or no service is connected.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (item != null && audioService != null)
        {
            // The whole playlist is handed over on every play, so the service plays from this list
            // even if it held another one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The intent names the service's own class and play action, so starting the track is
            // left to the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null; // will get again later
            // Before a connection exists, the same play intent is used for the bind, and
            // refreshPlayerUi runs later from onServiceConnected.
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; the list position and playback
     * state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity's playlist and the indicator, then stores its
     * name under REPEAT_MODE with a synchronous commit. The menu passes a null message and gets no
     * toast; the indicator button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
        {
            showStatusToast(statusMessage);
        }
    }

    /**
     * Sets the mode on the activity's playlist and reshuffles it when shuffle is turned on, then
     * does the same for the service's playlist, stores the name under PLAYLIST_MODE and shows a
     * toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled again only when hasSameOrder finds it differs
                // from the activity's list, which avoids a second shuffle when both already share
                // the order produced above.
                boolean isCurrentPlaylist = (playlist != null ? audioServicePlaylist.hasSameOrder(playlist) : false);
                if (!isCurrentPlaylist)
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
        {
            showStatusToast(statusMessage);
        }
    }

    /**
     * Reads the saved mode name with OFF as its default, so whenever the preference file is
     * available the result is non-null and the fallbacks below are not reached. An unknown stored
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
                mode = Playlist.RepeatMode.OFF; // default
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
                mode = Playlist.ShuffleMode.SEQUENTIAL; // default
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, where NO_POSITION (-1, for an empty list or
     * no fully visible row) is saved as 0, plus the playlist's playback state name and current
     * index.
     */
    private void savePlaylistState()
    {
        if (listLayoutManager != null)
        {
            int scrollIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION)
            {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the menu from audio_list_options_menu: share is either forced into the action bar or
     * removed, refresh is kept only when refreshNeeded is set, and a refresh animation requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (!refreshNeeded)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            // refreshMenuItem is kept so startRefreshAnimation and stopRefreshAnimation can reach
            // it, and a pending start request is honoured here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs before each display of the menu and checks the submenu entries that match the saved
     * shuffle and repeat modes; any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = submenu.findItem(menuId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // repeat_mode_off is preselected, so a mode outside the three cases checks the off
                // entry.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = submenu.findItem(menuId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions here and passes anything unhandled to the base class. Repeat entries
     * count as handled only when a playlist exists; the shuffle entries leave handled false, so
     * after the mode changes they also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Share text: the service's now-playing text when a track is loaded and the text is
            // not the no_track string, followed by the URI of a remote item; with no loaded track,
            // buildShareText for the list's current item; if still empty, listening_to with
            // TrackNames.getName for lastTrackIndex.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String shoutcast = audioService.getNowPlayingText();
                    if (shoutcast != null && shoutcast.length() > 0 && !shoutcast.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, shoutcast);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null)
                    {
                        if (nowPlayingItem.isRemote())
                        {
                            if (listeningTo.length() > 0)
                            {
                                listeningTo += " ";
                            }
                            listeningTo += nowPlayingItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        listeningTo = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, TrackNames.getName(this, lastTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Shows the no_current_track message every time, without asking the player.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateAdapter can restore it when
                // PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio41015_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41015");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches them;
     * previous, next, seeking and refreshPlayerUi use it to choose between service intents and
     * local changes.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Fills a row's context menu: the group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. For example, a request on row 5 with
     * sharing on adds group 4 with id 5. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone telephony, the same check
            // that saveAudioAsRingtone makes.
            if (ringtoneEnabled)
            {
                if (isPhoneDevice())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group and item ids of a context-menu pick, where the item id is the row position
     * and -1 goes straight to the base class. Every group listed in the switch returns true, even
     * when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Track info: pendingItem is set before showDialog, because onPrepareDialog for
                // the progress dialog reads it to start the lookup.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Groups 1 to 3 first need system write-settings access where the platform
                // requires it; requestWriteSettings comes back through onActivityResult, after
                // which requestSaveAudio asks for storage permission.
                case 1:
                    if (this.ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveAudio(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveAudio(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSaveAudio(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Shares the text that buildShareText makes for one row; a missing playlist or
                // item shows a toast and sends nothing.
                case 4:
                    if (this.shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String listeningTo = buildShareText(audioItem);
                                if (listeningTo.length() == 0)
                                {
                                    listeningTo = getString(R.string.listening_to, TrackNames.getName(this, this.lastTrackIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Download-then-play for a remote, non-live item: the service play intent and a
                // playlist load intent are wrapped in PendingIntents with two different request
                // codes from IdGenerator and handed over with the download request.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41015_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio41015_PlaylistManager.createLoadIntent(this, "Audio41015_playlist.json");
                            // The load intent lets the service restore this list from
                            // Audio41015_playlist.json before playing the downloaded track.
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                                // PendingIntent attached.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, service);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio41015_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio41015");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same remote, non-live filter, with AUTOPLAY false in the
                // intent fallback.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio41015_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41015");
                    break;
                // Pause and stop (groups 16 and 17) act only when the service is playing this list
                // and position is its current index; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        Playlist playingPlaylist = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(playingPlaylist);
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        Playlist playingPlaylist = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(playingPlaylist);
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Resets saved progress to 0: the current track is also sought to 0, while any
                // other row only has its cached progress cleared. With no cache service and a
                // non-current row, the break leaves the switch before the redraw, and the method
                // still returns true.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        Playlist playingPlaylist = audioService.getPlaylist();
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(playingPlaylist);
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                String id = playlist.getUri(position);
                                audioCacheService.setProgress(id, 0);
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            String id = playlist.getUri(position);
                            audioCacheService.setProgress(id, 0);
                        }
                        else
                        {
                            break; // no changes made so return
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(intent);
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
     * Continues a ringtone request once write-settings access is present. Without storage
     * permission it asks for it, with an explanation dialog when the platform suggests one, using
     * type as the request code; with permission it saves at once and clears the pending request.
     */
    private void requestSaveAudio(int type, int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // The permission is checked on every request, since it can be revoked between requests.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // We do not have permission yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType, not type, is the request code here, because
                                // this request is made later, when the user presses OK.
                                ActivityCompat.requestPermissions(Audio41015.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(prompt, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // We have permission to write to external storage
            switch (type)
            {
                case 1:
                    saveAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; dismissing the dialog in
     * any other way goes to cancelListener.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(this);

        dlg.setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from requestSaveAudio. An empty
     * grantResults, as when the request is interrupted, saves nothing. The pending request is
     * cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission we asked for was granted, so do the work
                    saveAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, so do the work
                    saveAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, so do the work
                    saveAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then asks whether to open the system screen that grants this package
     * write-settings access; request code 50 is matched in onActivityResult.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(prompt, listener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier versions no runtime check is
     * made and true is returned.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Managed-dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Text of the info dialog, filled before DIALOG_TRACK_INFO is shown, read in onPrepareDialog
     * and saved with the instance state. A null or empty field hides its section.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True while the info dialog is open; its OK button and cancel clear it, and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * The running lookup task, cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown, and cleared when
     * a result arrives or the lookup is abandoned.
     */
    AudioItem pendingItem;
    /**
     * Last URL recorded as failing a live-stream lookup; volatile, so a write on one thread is
     * visible to reads on another. isNewUrl compares against it.
     */
    volatile String lastInvalidUrl;

    /**
     * Receives a live-stream lookup result: it clears the lookup state at once, then posts the
     * dialog work to the main thread through uiHandler. A metadata object identical to
     * ShoutcastInfo.empty(), which onPrepareDialog passes for a URL known to fail, counts as no
     * metadata.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    if (metadata != null && metadata != ShoutcastInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the text becomes the item title, two line separators
                        // and the song title; otherwise it is just the item title.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            infoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else
                        {
                            infoTitle = item.title;
                        }
                        // Five lines: online or offline status (a status of 0 reads as offline),
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        infoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the item URI differs from
                    // lastInvalidUrl.
                    if (isNewUrl(item.uri))
                    {
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for null and for the URL last recorded as failing; any other URL counts as new.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastInvalidUrl);
    }

    /**
     * Creates the two managed dialogs; after a removeDialog the next showDialog creates them
     * again, and their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner, for example with Back, cancels a running task and
                // removes the dialog, so the next request builds and prepares a fresh one. With no
                // task running, the listener changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the info fields into
     * the view; for the progress dialog it starts the lookup for pendingItem, which is why callers
     * set pendingItem before showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (infoTitle == null || infoTitle.length() <= 0)
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        textView.setText(infoTitle);
                    }
                }
                // The artist, album, year, infoShoutcast and description sections all follow one
                // rule: heading, divider and text are shown only when the field is non-empty, and
                // otherwise all three are GONE.
                View headView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (headView != null)
                    {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headView != null)
                    {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (headView != null)
                    {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headView != null)
                    {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (headView != null)
                    {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headView != null)
                    {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (headView != null)
                    {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headView != null)
                    {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (headView != null)
                    {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved offset is applied in a posted runnable, so the scroll
                            // happens after the view is laid out; it is applied only when a
                            // description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headView != null)
                    {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS)
        {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null)
            {
                // A live stream is queried only when its URL is not the last one that failed; a
                // known-bad URL shows the dialog at once with empty metadata.
                if (audioItem.type.isLiveStream())
                {
                    boolean isNewUrl = isNewUrl(audioItem.uri);
                    if (isNewUrl)
                    {
                        pendingItem = audioItem;
                        MetadataTask.LoadListener handler = new Audio41015_TrackInfoDownloadListener(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(handler);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    MetadataListener handler = new Audio41015_TrackInfoMetadataListener(this, audioItem);
                    // Other items use a MetadataListener: assets are read through an
                    // AssetFileDescriptor, and everything else by FileInfoLoader with the URI.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(handler);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String name = audioItem.uri;
                            // Before the list is loaded the asset is looked up without a folder.
                            String bibleFolder = playlist != null ? playlist.folder : null;
                            // For example, folder "a" and URI "b.mp3" open "a/b.mp3"; a null or
                            // empty folder opens the URI as given.
                            if (bibleFolder != null && !"".equals(bibleFolder))
                            {
                                name = bibleFolder + "/" + name;
                            }
                            // openFd throws an IOException for a missing asset and also for one
                            // stored compressed in the package; both cases end in the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // runnable is posted that shows the dialog with title and description
                            // only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio41015_ShowTrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        FileInfoLoader streamInfoTask = new FileInfoLoader(handler);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // With no pending item the spinner goes and a toast says the track info could not
                // be had.
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio41015_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. With access granted and a request
     * still pending, the flow continues in requestSaveAudio; without access the request is
     * dropped. Other codes only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestSaveAudio(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhoneDevice()
    {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * Checks the request and hands the job to SetRingtoneService: external storage must be
     * mounted, the position valid and the item not a live stream, and a ringtone is refused on
     * devices without phone telephony. Each failure shows a long toast.
     */
    private void saveAudioAsRingtone(final int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here only pass those three.
     */
    private String getTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds the listening_to text for one item: the title, then any album, artist and year in
     * parentheses, comma-separated in that order, then the URI for a remote item. For example,
     * title "T", album "A", year "Y" and no artist give "T (A, Y)". With no title the URI alone is
     * used; a null item gives the format an empty string.
     */
    private String buildShareText(AudioItem item)
    {
        String listeningTo = "";
        if (item != null)
        {
            String playlistText = item.title;
            if (playlistText != null && playlistText.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    playlistText += " (";
                    if (hasAlbum)
                    {
                        playlistText += album;
                        if (hasArtist)
                        {
                            playlistText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            playlistText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        playlistText += artist;
                        if (hasYear)
                        {
                            playlistText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        playlistText += year;
                    }
                    playlistText += ")";
                }
                boolean isUrl = item.isRemote();
                if (isUrl)
                {
                    if (playlistText.length() > 0)
                    {
                        playlistText += " ";
                    }
                    playlistText += item.uri;
                }
                listeningTo = playlistText;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Dispatches the control-bar buttons by view id. Play always goes to the service with the
     * current index; previous and next go to the service only while it plays this list, and
     * otherwise just move the list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int menuId = view.getId();
            Intent intent = null;

            if (menuId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of this list, or 0 when there is no list; PLAYER_TYPE 0
                    // matches the bind in onStart.
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio41015_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41015");
                }
            }
            else if (menuId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (menuId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (menuId == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (menuId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (menuId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL is
                // treated as on and switched off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (menuId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it records the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request, so a menu created after this does not start the
     * animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. Only while the service plays this list are the
     * seek bar, times and title filled from it; otherwise everything is reset to the no_track
     * state, the blink is started and the rows are redrawn.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown or it is the
                    // no_track text, so a title set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A value of -1 from getPosition or getDuration is shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // While playing, progressUpdater is scheduled one second later and then
                        // reschedules itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only a user drag seeks the service, and
                // only while it plays this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and current time every 1000 ms while the service plays; it stops
     * rescheduling once playback stops, once onStop clears seekBar, or when there is no service.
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
                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load Audio41015_playlist.json, passing the age limit in milliseconds;
     * PlaylistManagerReceiver handles the result broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.action.LOAD", null, this, Audio41015_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41015_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist itself goes through the manager's static setCurrentPlaylist, since the intent
     * carries only the file name, so the setter has to run before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.action.SAVE", null, this, Audio41015_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41015_playlist.json");
        Audio41015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service is
     * playing this list. For example, isPlaying true while the service plays another list shows
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPlayButton = (isPlaying && isPlayingCurrentPlaylist() ? false : true);
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (!showPlayButton)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (!showPlayButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other value
     * reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF both use the plain repeat icon
     * and differ only in active or inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the shared toast on first use and then only updates its text; a null or empty
     * message shows nothing.
     */
    private void showStatusToast(String statusMessage)
    {
        if (statusMessage != null && statusMessage.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }

    /**
     * Looks the view up once and caches it; when the view is missing the call does nothing.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same caching as setTotalTime; the cached view is also what titleBlinker and startTitleBlink
     * act on.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText changes even when the title view cannot be found, so the saved state still holds
     * the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    // toggles the current time display while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows or hides currentTimeView and flips blinkVisible; nothing happens
            // before the view has been looked up. startTitleBlink starts the timer, and the Paused
            // state and onDestroy stop it.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts only after setCurrentTime has cached currentTimeView, and makes the view visible at
     * the start.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // hands the given playlist to the audio service, keeping its current track where possible
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.checkState();
                // Compares the service's list with this.playlist, which PlaylistManagerReceiver
                // has just set to newPlaylist; when they are equal, the index search is skipped
                // and only the state is copied.
                boolean isCurrentPlaylist = audioServicePlaylist.equals(playlist);
                if (!isCurrentPlaylist)
                {
                    // A service playlist that neither is the current one nor isSamePlaylist the new one
                    // is left alone. The early return also skips the state copy and setPlaylist
                    // below, so playback of an unrelated list is never replaced.
                    boolean isSimilarPlaylist = audioServicePlaylist.isSamePlaylist(newPlaylist);
                    if (!isSimilarPlaylist)
                    {
                        return; // entirely different playlist so no changes
                    }
                    // The current track is located in the new list: the service list's index is
                    // kept if its item is still the service's current item, otherwise the item is
                    // searched by indexOf and then by URI. For example, index 4 holding a
                    // different item, with that item found at 7 by indexOfUri, sets index 7; no
                    // match leaves the index unchanged.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // already had a list.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no list simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service plays this list;
     * broadcasts for other lists return before any action is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist)
            {
                return; // don't process anything if this is not the current playlist
            }
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing already shows pause and zeroes the position before any audio
                    // plays.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing does a full refresh, which also schedules progressUpdater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.stop();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // A real title is cleared to an empty string on stop; the no_track text is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, non-empty text blanks
                // the title instead if a real title was showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED matches no branch; only ERROR with a message changes the title.
                String errMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errMessage != null)
                {
                    setTrackTitle(errMessage);
                }
            }
        }
    }

    /**
     * On connect, the cache service selects audio_cache.dat and then calls loadAndMerge with
     * Audio41015_cache.dat, in that order. Disconnect clears the bound flag and
     * pendingCacheCallback but keeps audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio41015_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingCacheCallback = null;
        }
    };

    /**
     * Adopts the manager's result. A loaded or expanded list takes one path: note whether the
     * service already plays this list, take the new list with the saved modes, attach it to the
     * service, and refresh the adapter and indicators. A failed load starts a full expansion, and
     * both PLAYLIST_EXPANDED and ERROR_EXPANDING stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // savePlaylist becomes 0 when there is no service or the service holds a different
                // list, tested against the list shown before it is replaced. Since && binds
                // tighter than ||, a service with no list leaves it 1. Whenever it is 1,
                // audioService is non-null for the setPlaylist below.
                int savePlaylist = 1;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    savePlaylist = 0;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41015_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to file at once through savePlaylist.
                    savePlaylist();
                    if (savePlaylist != 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.stop();
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flag rule as for PLAYLIST_LOADED, but the expanded list is not saved here,
                // because expandPlaylist already asked the manager to save after expanding.
                int savePlaylist = 1;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    savePlaylist = 0;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41015_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (savePlaylist != 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if (!"com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev16.greekaudiobible.Audio41015.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only ERROR_EXPANDING has an effect; save and load errors are ignored.
                    // valueOf throws on an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
