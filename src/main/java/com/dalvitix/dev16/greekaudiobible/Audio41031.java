/*
 * Runs the playlist screen of an audio player: a RecyclerView of tracks with transport controls,
 * driven by a bound AudioService for playback, an AudioCacheService for downloads and cache
 * records, and a playlist manager service that loads, expands and saves the playlist in the
 * background. Requests go out as startService intents, and results come back as local broadcasts
 * handled by three receivers. onStart registers those receivers together with the service
 * bindings, and onStop removes them again. The playlist field is the shared state: onCreate builds
 * it from resource arrays when no expansion is needed, and otherwise it arrives through the
 * manager's broadcasts. It is handed to the service when the service holds none, when a track is
 * played and when a new one arrives. Shuffle and repeat modes live in a named preferences file,
 * the list position in the activity's own preferences, and dialog and refresh state in the saved
 * instance bundle.
 */
package com.dalvitix.dev16.greekaudiobible;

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
 * Acts as the click listener for each transport and mode button found in onCreate, and as the
 * adapter's row-click and context-menu listener. Row taps, context actions and button taps
 * therefore all end in the same playTrack, setPlaylistMode, setRepeatMode or service-intent paths.
 */
public class Audio41031 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean firstRun = true;

    /**
     * Static, so one helper is shared by every instance of this activity; in this class it is
     * consulted only by isActivityEnabled.
     */
    private static AndromoActivity.ActivityHelper libraryHelper = new AndromoActivity.ActivityHelper();

    /**
     * Created lazily by showToast and then reused, so quick repeated shuffle or repeat taps
     * replace the text of a single toast instead of stacking several.
     */
    private Toast toast = null;

    //  Audio settings
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive look. It starts equal to the
     * accent default and is recomputed by applyThemeColors from the toolbar theme's secondary
     * colour when that theme attribute exists.
     */
    private int tintColor   = 0xDFFFFFFF;
    /**
     * Set only when applyColors receives a background other than -1, and then painted onto the
     * controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Last text handed to setTrackTitle, saved in the instance bundle. Several paths compare it
     * with the no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;

    private AudioService        audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean             serviceBound        = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind again while the first bind is still pending; onStop clears it together with
     * serviceBound.
     */
    private boolean             serviceBindRequested= false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheService audioCacheService;
    /**
     * Set in the cache connection callbacks; onStop unbinds the cache service only while this is
     * true.
     */
    private boolean cacheServiceBound;

    /**
     * Cancelled with interruption and dropped in onStop; its doInBackground reads the playlist and
     * both services through its audio field.
     */
    private CacheSyncTask cacheSyncTask;

    //  Ring/notification/alarm settings
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    //  Share anywhere
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blinker tick while the time view exists; it decides whether that tick shows
     * or hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler attaches to the looper of the constructing thread, here the main
     * thread, so runnables posted by showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Handed to TrackNames.getName to build a fallback share text whenever the computed share text
     * comes out empty.
     */
    int currentTrackIndex = -1;
    /**
     * Together with pendingPermissionTrack, remembers which sound type and which track a
     * permission flow is for; -1 means no flow is in progress. Both are set before any dialog or
     * request is shown, and they are reset to -1 on each deny, cancel or finished result.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected or refreshAdapter first finds both a playlist and a service consumes it
     * and sets it back to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position, so it stays null until that dialog has
     * been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved and restored through the bundle
     * and applied after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the title, album, artist, year, stream status and
     * description shown by the track info dialog. showTrackInfo sets them, and they round-trip
     * through the instance bundle so a recreated activity can show the same dialog contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved in the bundle,
     * and a non-null value on restore makes onCreate treat the start as warm. showTrackInfo and
     * the cancel paths clear it.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info task started by onPrepareDialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a stream whose status page already failed to give valid info; isNewTrackInfo compares
     * against it so that page is not fetched again. Volatile, so a write made on another thread is
     * seen by the UI thread without locking.
     */
    volatile String lastInvalidInfoHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager service must
     * expand. In that case the playlist arrives by broadcast, a refresh action is offered, and
     * onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, track 0 starts once the service and the playlist are both
     * available, in onServiceConnected or refreshAdapter.
     */
    private boolean autoPlayOnLoad;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist shown in the list. onCreate builds it directly when it is not expandable;
     * otherwise the manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED result replaces it.
     * onServiceConnected may swap it for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask trackInfoHolder;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * The refresh action item. It is null before the menu exists or when needRefreshAction removed
     * it, and in that case startRefreshAnimation only records refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
     * starts it, and the bundle keeps it across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open or being prepared. It is saved in the bundle, and
     * onCreate uses it to choose between a cold and a warm playlist load.
     */
    boolean showingTrackInfo;

    //  The last known view of the controls for playing audio

    private SeekBar     seekBar;
    /**
     * These views are looked up lazily and cached. onStop clears seekBar and trackTitleView so
     * later calls look them up again, and clearing seekBar also ends the progressUpdater chain at
     * its next tick.
     */
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    private TextView    trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    //  One day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Connection for AudioService. On connect it reconciles this activity's playlist with the
     * service's and consumes any pending auto-play request; on disconnect it only clears
     * serviceBound and keeps the last service reference.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries a reference whose get() result may be null; each service call
            // below sits behind a null check, and updatePlayerControls handles null itself.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Runs before reconciliation so the seek bar, times and buttons match the service as
            // soon as it is reachable.
            updatePlayerControls();
            if (audioService != null) {
                // A pause already in effect when the binding completes is shown here, since no new
                // state broadcast will report it.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Three cases. If the service holds the same non-empty playlist, this activity
                // adopts the service's instance together with its current index. If it holds a
                // different non-empty playlist, that one is left alone. If it holds none or an
                // empty one, this activity's playlist is handed over.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Same reset of startPosition and auto-play that playTrack applies when it
                        // hands over the playlist.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        //  Now refresh the list adapter
                        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Runs only when a playlist exists; otherwise the request waits for
                // refreshAdapter. An explicit track from the launching intent wins over
                // autoPlayOnLoad, and both are cleared afterwards so a later reconnection does not
                // start playback again. Example: AutoPlayTrack 3 plays track 3 and resets the
                // field to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else {
                    if (autoPlayOnLoad) {
                        playTrack(0);
                        autoPlayOnLoad = false;
                    }
                }
            }
            // The icons follow the stored preferences, which getPlaylistMode and getRepeatMode
            // read first, whichever branch ran above.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects one cache file and then merges this
     * activity's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // As with the audio connection, the referenced service may come back null, and both
            // calls below are skipped then.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio41031_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoHolder = null;
        }
    };

    //  Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the visibility of the current time. While no time view has been
            // looked up, the tick does nothing and blinkVisible keeps its value; resetBlinker
            // stops the timer and forces the view visible again.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once, then reposts itself on the seek bar 1000 ms
     * later while the service reports playing. The chain ends as soon as playback stops, the
     * service reference is null or seekBar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 is the service's value for no known position; it is shown as 0:00 with
                    // the bar at its start.
                    if (position == -1) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the service is playing. It returns a boxed flag that is true when any record was
     * written, and onPostExecute then redraws the list. The audio field must be assigned before
     * execute, since doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio41031 audio;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set whenever a status or downloaded-flag write is made below, without comparing the
            // old and new values.
            boolean changed = false;
            if (audio.playlist != null && audio.audioCacheService != null) {
                // Both settings are read once per run, so a change made while the task runs takes
                // effect on the next run.
                final boolean autoCache = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    // When another playlist is playing, currentAudioItem is the empty item, so
                    // itemIsCurrent is false for every row and no row gets a playing, streaming or
                    // paused status.
                    final boolean isPlaylistPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    final AudioItem currentAudioItem =
                        isPlaylistPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = audio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        final AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioId = audioItem.uri;
                            final boolean itemIsCurrent = audioItem.isSameAs(currentAudioItem);
                            // Items whose cache record isn't ready skip all file and queue checks,
                            // but they still reach the current-item status update further down.
                            if (audio.audioCacheService.isReady(audioId)) {
                                final CacheItem cacheItem = audio.audioCacheService.getItem(audioId);
                                // A downloaded flag survives only when auto caching is on and the
                                // named file still exists. Example: with auto caching off,
                                // fileExists stays false and the flag is cleared even if the file
                                // is present.
                                if (cacheItem.downloaded) {
                                    //  The cached file may have been deleted
                                    boolean fileExists = false;
                                    if (autoCache) {
                                        // The file counts as present only with a non-empty file
                                        // name whose path, as given by the cache service, exists.
                                        if (audio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audio.audioCacheService.getPath(cacheItem.fileName)).exists()
                                            )
                                        {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        audio.audioCacheService.setDownloaded(audioId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //  Check for deleted file
                                    if (autoCache) {
                                        // The status says DOWNLOADED but the flag is not set. With
                                        // auto caching on, the flag is restored when the file
                                        // exists and the status drops to NONE when it doesn't;
                                        // with auto caching off, the status always drops to NONE.
                                        boolean fileExists = false;
                                        if (audio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audio.audioCacheService.getPath(cacheItem.fileName)).exists()
                                            )
                                        {
                                            fileExists = true;
                                        }
                                        if (fileExists) {
                                            audio.audioCacheService.setDownloaded(audioId, true);
                                        } else {
                                            audio.audioCacheService.setStatus(audioId, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    } else {
                                        audio.audioCacheService.setStatus(audioId, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download off, QUEUED records are left as they are;
                                // with it on, the request is further limited by the remote,
                                // non-live rule below.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    //  Only remote files that aren't live streams can be downloaded
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        audio.audioCacheService.requestDownload(audioItem.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                    //  Better not be still playing, if it's not the current
                                    //  audio item.
                                    if (!isPlaylistPlaying || !itemIsCurrent) {
                                        // Example: the service plays another playlist, so
                                        // isPlaylistPlaying is false and every PLAYING or
                                        // STREAMING record of this list becomes STOPPED.
                                        audio.audioCacheService
                                            .setStatus(audioId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Runs even for items whose record wasn't ready. While the service
                            // plays, the current item gets STREAMING or PLAYING depending on
                            // isStreaming; while paused it gets PAUSED; in any other service state
                            // its status is left as is.
                            if (isPlaylistPlaying) {
                                //  Now check whether the item is current, and if it is, set
                                //  the status
                                if (itemIsCurrent) {
                                    if (audio.audioService.isPlaying()) {
                                        if (audio.audioService.isStreaming()) {
                                            audio.audioCacheService
                                                .setStatus(audioId, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audio.audioCacheService
                                                .setStatus(audioId, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audio.audioService.isPaused()) {
                                        audio.audioCacheService
                                            .setStatus(audioId, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playing and
                    // streaming records are neither stopped nor updated.
                    final int count = audio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        final AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioId = audioItem.uri;

                            if (audio.audioCacheService.isReady(audioId)) {
                                final CacheItem cacheItem = audio.audioCacheService.getItem(audioId);
                                if (cacheItem.downloaded) {
                                    //  The cached file may have been deleted
                                    boolean fileExists = false;
                                    if (autoCache) {
                                        if (audio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audio.audioCacheService.getPath(cacheItem.fileName)).exists()
                                            )
                                        {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        audio.audioCacheService.setDownloaded(audioId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //  Check for deleted file
                                    if (autoCache) {
                                        boolean fileExists = false;
                                        if (audio.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audio.audioCacheService.getPath(cacheItem.fileName)).exists()
                                            )
                                        {
                                            fileExists = true;
                                        }
                                        if (fileExists) {
                                            audio.audioCacheService.setDownloaded(audioId, true);
                                        } else {
                                            audio.audioCacheService.setStatus(audioId, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    } else {
                                        audio.audioCacheService.setStatus(audioId, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }

                            }

                        }
                    }
                }

            } else if (audio.playlist != null) {
                final AudioCacheService cacheService = audio.audioCacheService;
            }

            // AsyncTask is used raw here, so the flag travels to onPostExecute as a boxed Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. The list is redrawn only when the task wasn't cancelled,
            // something changed and the list view exists.
            final Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && audio.playlistView != null) {
                final RecyclerView.Adapter adapter = audio.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected final boolean isActivityEnabled() {
        return libraryHelper.isEnabled(this, "none");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final String[] getActivityClasses() {
        // The class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        final String title = getString(R.string.Audio41031_activity_title);
        return title;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and listeners, restores saved dialog and refresh state, then chooses the
     * playlist source: built directly from resource arrays, loaded or expanded through the manager
     * service, or left to a manager job that is already running.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41031_activity_title);

        // Inflate our UI from its XML layout description.

        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // When the layout has no controls stub, inflation is skipped; every control lookup below
        // is null-checked.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        //  Like with any view, buttons inflated by ViewStub need to be initialized properly

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Play and pause are looked up only when not already cached. Each button found here routes
        // to onClick, which dispatches on the view id.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton
            = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton
            = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that its own size doesn't depend on adapter contents, so data changes
        // don't force a relayout of the list view itself.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // This local shadows the field. The field keeps the saved flag, while the local also turns
        // true when an info fetch was pending, and both feed the coldBoot test below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastInvalidInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once and statusText keeps it, so updatePlayerControls
            // replaces it only if it is the no_track text.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating after rotation doesn't
        // request auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;

        // When the manager is already loading or expanding, no new job is started; its broadcast
        // delivers the playlist later.
        if (!Audio41031_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio41031_track_types, R.array.Audio41031_track_files);
            // A non-expandable playlist is built synchronously from the file, title, description
            // and type arrays, with the class name as its id, and shown at once without the
            // manager service.
            if (!playlistExpandable) {
                final String PLAYLIST_DIRECTORY = "Audio41031/playlist_351623_214224_41031";
                final Playlist.PlaylistExpander playlistExpander
                    = new Playlist.PlaylistExpander(this);
                playlistExpander.path = PLAYLIST_DIRECTORY;
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(
                    this, R.array.Audio41031_track_files, R.array.Audio41031_track_titles,
                    R.array.Audio41031_track_descriptions, R.array.Audio41031_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                //  Refresh the adapter since we have a new playlist to show
                refreshAdapter();
            } else {
                needRefreshAction = true;
                // The start is cold only when neither the saved flag nor a pending info fetch is
                // set. A cold start passes one day as the maximum age and a warm one passes 0.
                final boolean coldBoot = !this.showingTrackInfo && !showingTrackInfo;
                //  Check if we should load the playlist immediately or use the one
                //  we've saved, if it exists.
                final long loadAge = coldBoot ? PLAYLIST_MAX_AGE_MILLISECS : 0;
                loadPlaylist(loadAge);
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both flags from one expandability check; on
                // recreation the bundle values restored above are kept instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio41031_track_types, R.array.Audio41031_track_files);
            }
            // Resumes the refresh animation for an expansion still in progress; if the menu isn't
            // built yet, it starts later from onCreateOptionsMenu.
            if (Audio41031_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //  Check if we can add ads here
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        //  Remember the display rotation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns one of the Surface rotation constants.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 is the sentinel for deriving the accent from the toolbar theme's text colour, and any
     * other value becomes the accent directly. Opaque white is also -1 as an int, so it cannot be
     * passed as an explicit colour. Without the theme attribute, the accent keeps its previous
     * value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme =
                ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = color;
        }

        // The tint starts as the accent and becomes the theme's secondary colour for that accent
        // when the toolbar theme exists.
        tintColor = accentColor;

        final int toolbarTheme =
            ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // The accent goes on the transport buttons, the title and both times. The tint goes on the
        // shuffle and repeat indicators, which updateShuffleIcon and updateRepeatIcon later
        // recolour by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(accentColor);

        view = (TextView)findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(accentColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        view = (TextView)findViewById(R.id.time_total);
        if (view != null)
            view.setTextColor(accentColor);
    }

    @Override
    protected final void applyColors(final int backgroundColor, final int color) {
        // A background of -1 leaves the controls background alone; a colour of -1 makes
        // applyThemeColors derive the accent from the theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            final LinearLayout root = (LinearLayout)findViewById(R.id.music_controls);
            if (root != null)
                root.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(color);
    }

    private static String getEventName() {
        // Produces "audio_event"; toLowerCase uses the default locale.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Binds both services once per start, registers the three local receivers if they are
        // absent and refreshes the controls; onStop undoes each of these steps.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            // PLAYER_TYPE 0 travels with the bind. The cache service is bound in the same branch,
            // so it too is bound only when no audio bind is already requested.
            final Intent audioIntent =
                new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts from the service; the
            // receiver ignores all of them unless the service is playing this playlist.
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // The manager's five result actions for this activity's playlist: loaded, not loaded,
            // saved, expanded and error.
            final IntentFilter filter
                = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // While audioService is still null, this shows the disabled no-track state until
        // onServiceConnected runs.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status starts a new expansion and a SAVED
        // status a load with the one-day age; other statuses do nothing here.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus playlistStatus
                = Audio41031_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        // Scroll position and playback state are stored on each pause, so refreshAdapter can
        // scroll back after recreation.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        final LinearLayout contentAdLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding; an expansion already saves through
            // SAVE_AFTER_EXPANDING.
            if (!Audio41031_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds if bound or if a bind is pending. Both flags are cleared, so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache connection is unbound only once it has connected.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Cleared so the next updatePlayerControls and setTrackTitle look the views up again; a
        // pending progressUpdater tick then sees a null seek bar and stops rescheduling.
        trackTitleView = null;
        seekBar = null;

        // The receiver that would stop the animation on PLAYLIST_EXPANDED is unregistered above,
        // so the animation is stopped here.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the service reference; resetBlinker leaves the time
        // visible.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        resetBlinker();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes everything onCreate restores. The scroll offset is read from the live dialog only
        // while it is shown; otherwise the key is omitted and onCreate falls back to 0.
        super.onSaveInstanceState(bundle);

        if (pendingAudioItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
        bundle.putString("LastBad7Html", lastInvalidInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    /**
     * Stores an expander holding only path, modes and id as the manager's current playlist, then
     * asks the manager to expand the track arrays given by resource id and to save the result
     * under PLAYLIST_FILE_NAME. The result arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio41031_PlaylistManager.class);

        final String PLAYLIST_DIRECTORY = "Audio41031/playlist_351623_214224_41031";
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = PLAYLIST_DIRECTORY;
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        // The built expander is placed in the manager before the EXPAND intent is sent.
        Audio41031_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41031_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41031_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41031_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41031_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved position and handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (playlistView == null)  //  bail if the listview is null
            return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio41031));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        //  Scroll to the correct position in the list if indicated
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences(int) is the activity's own preferences file, where savePlaylistState
        // writes listIndex; the no-argument overload below returns a different, named file used
        // for the modes.
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null)
                playlistLayoutManager.scrollToPosition(listIndex);
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist,
        // because && binds tighter than ||. Example: paused on this playlist, nothing plays;
        // paused on another, the track plays. The request is dropped either way.
        if (playlist != null && audioService != null) {
            final boolean autoPlayChanged = autoPlayTrack >= 0;
            if (autoPlayChanged) {
                final boolean isPlaylistLoaded =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && !isPlaylistLoaded)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayOnLoad) {
                    final boolean isPlaylistLoaded =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || audioService.isPaused() && !isPlaylistLoaded)
                    {
                        playTrack(0);
                    }
                } else {
                    // No request is pending: autoPlayOnLoad stays false and the method ends.
                    return;
                }
            }
            autoPlayOnLoad = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        //  Analytics
        getEventName();
        getString(R.string.Audio41031_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41031");
    }

    /**
     * Selects the track in this playlist first, so the list shows it even when the service isn't
     * available yet. It then hands the playlist to the service and sends a play intent carrying
     * the track index.
     */
    private void playTrack(final int ordinal) {
        if (playlist != null)
            playlist.setCurrentIndex(ordinal);

        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        final AudioItem audioItem = (adapter != null)
            ? adapter.getItem(ordinal)
            : null;

        // The index was already moved above, so an early return still changes the selection.
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        //  Fire up the service
        final Intent clickIntent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        clickIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", ordinal);
        startService(clickIntent);

        //  Check if we need to rebind to the audio service
        trackTitleView = null;
        // trackTitleView was cleared above, so updatePlayerControls rewrites the title with the
        // service's now-playing text. When unbound, the same play intent is used for a new bind,
        // and onServiceConnected then updates the controls.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(clickIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updatePlayerControls();
        }
    }

    /**
     * One file name is shared by load, save, expand and the load intent bundled with
     * download-and-play.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio41031_playlist.json";

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand the playlist. A warm start passes a maximum age of 0.
     */
    private void loadPlaylist(final long maxPlaylistAgeInMilliseconds) {
        final Intent loadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.action.LOAD",
            null, this, Audio41031_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxPlaylistAgeInMilliseconds);
        startService(loadIntent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is started.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.action.SAVE",
            null, this, Audio41031_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio41031_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
     * own file returned by getPreferences(int).
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(
            "com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, this playlist, the icon and the stored preference, then
     * shows the toast if one is given; commit writes synchronously before returning.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString("REPEAT_MODE", repeatMode.name());
                prefEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shuffling reorders this playlist, and the service's playlist is reshuffled only when its
     * order differs from this one. Choosing SEQUENTIAL only sets the mode and leaves both orders
     * as they are.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist priorityPlaylist = null;
        if (audioService != null)
            priorityPlaylist = audioService.getPlaylist();
        if (priorityPlaylist != null) {
            priorityPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !priorityPlaylist.hasSameOrder(playlist)) {
                    //  We need to randomize
                    priorityPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        final SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString("PLAYLIST_MODE", playlistMode.name());
                prefEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * valueOf never returns null and throws for an unknown name, so the fallback chain below runs
     * only when the preferences object is null. With nothing stored, the mode is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode; with nothing stored, the mode is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences prefs = getPreferences();
        Playlist.ShuffleMode playlistMode = null;
        if (prefs != null)
            playlistMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list)
     * saved as 0, plus the playlist's state name and current index when a playlist exists.
     */
    private void savePlaylistState() {
        if (playlistLayoutManager != null) {
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefEdit = prefs.edit();
                if (prefEdit != null) {
                    //  Save the current position for the list
                    prefEdit.putInt("listIndex", listIndex);

                    //  Save the state and last played track if the playlist isn't null
                    if (playlist != null) {
                        prefEdit.putString("playerState", playlist.playbackState.name());
                        prefEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEdit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the action bar with its own icon; otherwise it is removed
        // from the menu.
        if (shareActionEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a refresh requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        //  Check shuffle state
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Before each display of the menu, the submenu entries matching the stored shuffle and
        // repeat modes are checked.
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem subMenuItem = null;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_on);
                }
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        //  Check repeat state
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                MenuItem subMenuItem = null;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        subMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        //  Always call super.onOptionsItemSelected at the end of the function if the
        //  event wasn't handled.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh: {
                // Saves the list position, then re-expands the playlist from the resource arrays
                // and starts the refresh animation.
                savePlaylistState();
                expandPlaylist();
                //  Analytics
                getEventName();
                getString(R.string.Audio41031_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41031");
                Analytics.logAction("Audio", "Refresh", null);
                result = true;
                break;
            }

            // The shuffle cases leave result false, so the base class also receives these items.
            case R.id.shuffle_mode_on:
                setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }

            case R.id.share: {
                // Share text priority: first the service's now-playing text, unless it is empty or
                // the no_track string, plus the remote URI of its current item; then this
                // playlist's selected item; then a name from TrackNames for currentTrackIndex.
                // Example: now playing "Intro" from a remote item gives the listening_to text for
                // "Intro", a space and the URI.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    //  Have something playing: show the current title
                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    //  Append the link of the current item if it has one
                    final AudioItem priorityAudioItem = audioService.getCurrentItem();
                    if (priorityAudioItem != null && priorityAudioItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += priorityAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        TrackNames.getName(this, currentTrackIndex));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            default:
                //  Nothing was clicked that we implement, call base class
                break;
        }

        //  If none of our options were handled above (result == false), then call the base
        //  class implementation of onOptionsItemSelected.
        if (result == true || super.onOptionsItemSelected(item) == true)
            result = true;

        return result;
    }

    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // With no playlist or an invalid index, no entries are added at all.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Each entry uses the track index as item id and an action as group id, and
            // onContextItemSelected reads both back. The ringtone entry also needs phone hardware.
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService())
            menu.add(
                CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled) {
            menu.add(
                CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(
                CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
            menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0,
                R.string.audio_context_menu_share);
    }

    /**
     * Group ids decoded by onContextItemSelected. Only the ringtone, notification, alarm, share
     * and track info groups are added by onCreateItemContextMenu.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE           = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND        = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE              = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO         = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY  = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD           = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD    = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY               = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_SELECTED      = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE              = 16;
    private static final int CONTEXT_MENU_GROUP_STOP               = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION     = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_FILE = 19;

    //  Request codes for setting a track as ringtone, notification or alarm sound
    private static final int REQUEST_SET_RINGTONE           = 1;
    /**
     * These values double as permission request codes and as values of pendingPermissionType.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND        = 3;

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        //  Return true to handle; otherwise call the super implementation
        final int index = item.getItemId();
        // -1 is not a track index this menu produces, so it goes to the base class.
        if (index == -1)
            return super.onContextItemSelected(item);

        final int group = item.getGroupId();
        switch (group) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(
                            REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(
                            REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(
                            REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    //  Get the selected item
                    if (playlist != null) {
                        final AudioItem selectedAudioItem =
                            playlist.getItem(index);
                        if (selectedAudioItem != null) {
                            // Falls back to the TrackNames text when the built share text is
                            // empty; a missing item or playlist shows an error toast instead of
                            // sharing.
                            String shareText = buildShareText(selectedAudioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    TrackNames.getName(this, currentTrackIndex));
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
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stores the item and shows the progress dialog; onPrepareDialog for that
                        // dialog starts the actual info task.
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                // Builds a PLAY intent for the service carrying the track index, player type,
                // playlist id, the manager's action prefix, the title when present and a pending
                // load intent for the saved playlist. It wraps that in a PendingIntent and hands
                // it to the cache service to fire once the download is ready.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    //  Only remote files that aren't live streams can be downloaded
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        //  Download the audio file and auto-play it
                        final int requestCode = IdGenerator.next();
                        final Playlist activePlaylist = playlist;
                        final String requestId = audioItem.title;
                        final Intent handlerIntent =
                            new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null,
                                this, AudioService.class);
                        handlerIntent.putExtra(
                            "com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                        handlerIntent.putExtra(
                            "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            handlerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
                                activePlaylist.id);
                        }
                        handlerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio41031_PlaylistManager.getActionPrefix());
                        if (requestId != null && !requestId.isEmpty()) {
                            handlerIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", requestId);
                        }
                        final Intent loadIntent =
                            Audio41031_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        // The service receives a PendingIntent that starts a LOAD of this
                        // activity's saved playlist file.
                        final PendingIntent loadPendingIntent = PendingIntent.getService(
                            this, IdGenerator.next(), loadIntent, 0);
                        handlerIntent.putExtra(
                            "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        final PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, handlerIntent, 0);
                        if (pendingIntent != null) {
                            final String uri = audioItem.uri;

                            //  Download the audio file, then start playback with the
                            //  pending intent once it's ready.
                            if (audioCacheService != null) {
                                // add is false and autoPlay is true, so the download fires
                                // pendingIntent rather than only joining the cache.
                                final boolean add = false;
                                final boolean autoPlay = true;
                                audioCacheService.startDownload(uri, add, autoPlay, pendingIntent);
                            } else {
                                // When the cache service isn't bound, the same request goes out as
                                // a DOWNLOAD intent, with AUTOPLAY and the pending intent as
                                // extras.
                                final Intent intent = new Intent(
                                    "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", uri);
                                intent.putExtra(
                                    "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(intent);
                            }

                            //  Analytics
                            getEventName();
                            getString(R.string.Audio41031_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41031");
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Same remote, non-live rule as download-and-play, but without an autoplay
                    // intent; the fallback intent sets AUTOPLAY to false.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        //  Download the audio file without playing it
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY: {
                playTrack(index);

                //  Analytics
                getEventName();
                getString(R.string.Audio41031_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41031");
                break;
            }
            case CONTEXT_MENU_GROUP_PLAY_SELECTED: {
                playTrack(index);

                //  Analytics
                getEventName();
                getString(R.string.Audio41031_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41031");
                break;
            }

            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause, stop and reset act only when the row is the current track of the playlist
                // the service is playing; taps on other rows do nothing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_RESET_POSITION:
                // On the current track, playback seeks to 0 and the stored progress is reset. On
                // another row only the stored progress is reset, and only when the cache service
                // is bound. The list is redrawn in both cases.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE_CACHED_FILE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // it isn't bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Each recognised group reports the item as handled, even when its checks led to no
        // action.
        return true;
    }

    /**
     * Records the pending request. With storage permission already granted, it sets the sound at
     * once and clears the pending state. Otherwise it shows a rationale dialog whose OK
     * re-requests, or requests directly. The request type doubles as the request code, so
     * onRequestPermissionsResult can tell the sound type.
     */
    private void requestStoragePermission(final int requestType, final int itemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Re-attempt to request access to the external storage
                                    ActivityCompat.requestPermissions(Audio41031.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // A negative answer clears the pending request so
                                    // onActivityResult and later results ignore it.
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                // Request the permission; the result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by which; the cancel listener
     * covers dismissal with the back key.
     */
    private void showPermissionDialog(
        final String message,
        final DialogInterface.OnClickListener onClickListener,
        final DialogInterface.OnCancelListener onCancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults)
    {
        // The request code picks the sound type and pendingPermissionTrack gives the track. The
        // pending state is cleared for every code, including codes passed to the base class.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Opens the system screen where this app can be allowed to modify settings. Its return reaches
     * onActivityResult with request code 50, which continues with the storage step.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = itemIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" URI points that screen at this app's own entry.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            //  The result is handled in onActivityResult
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no runtime write-settings grant and Settings.System.canWrite does
        // not exist, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    void showTrackInfo(
        final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        // Clears the task and pending item at once, then posts the dialog work to the main-thread
        // handler, so the method can be called from a background thread. The progress dialog is
        // removed before the info dialog is shown.
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compares by reference with the empty instance; null or the empty instance
                    // means no stream info. Example: item "News" with song "Song" gives the title
                    // "News", two line separators, then "Song".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                + lineSeparator + lineSeparator
                                + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        final StringBuilder builder = new StringBuilder();
                        // Any non-zero status counts as online.
                        final int statusid = shoutcastInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
                        builder.append(getString(statusid));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blank here, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_PLAYLIST_TRACK_INFO);

                    //  Analytics
                    String EVENT_VALUE = null;
                    // Logs whether the item's URI differs from the last stream page that gave
                    // invalid info.
                    if (isNewTrackInfo(audioItem.uri)) {
                        EVENT_VALUE = "Valid 7.html";
                    } else {
                        EVENT_VALUE = "Invalid 7.html";
                    }
                    Analytics.logAction("Audio", "Show Track Info", EVENT_VALUE);
                }
            });
        }
    }

    //  True if the status page at this address hasn't already failed to give valid info
    private boolean isNewTrackInfo(final String trackInfoUrl) {
        // A null URI is never new; with no invalid URI recorded, any non-null URI is new.
        return (trackInfoUrl != null && !trackInfoUrl.equals(lastInvalidInfoHtml));
    }

    /**
     * Ids for showDialog and removeDialog; the activity keeps each created dialog per id and calls
     * onPrepareDialog before every show.
     */
    private final static int DIALOG_PLAYLIST_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO  = 3;

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Creates each dialog once per id. The info dialog inflates a fresh content view kept in
        // trackInfoView, and both its OK and cancel clear showingTrackInfo.
        switch (id) {
            case DIALOG_PLAYLIST_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView
                    = inflater.inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this))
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
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only when a task is running: cancel(true) may interrupt it, and
                        // removing the dialog means the next show builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each show. For the info dialog it fills each row from the trackInfo fields;
        // for the progress dialog it starts the info task that matches the pending item's type.
        switch (id) {
            case DIALOG_PLAYLIST_TRACK_INFO: {
                // An info dialog with no content view or with the flag cleared is left unchanged.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }

                // Each optional field follows one pattern: its heading, separator line and text
                // are all shown when the text is non-empty and all hidden otherwise.
                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null)
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    if (artistLineTextView != null)
                        artistLineTextView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null)
                        artistHeadingTextView.setVisibility(View.GONE);
                    if (artistLineTextView != null)
                        artistLineTextView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null)
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    if (albumLineTextView != null)
                        albumLineTextView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null)
                        albumHeadingTextView.setVisibility(View.GONE);
                    if (albumLineTextView != null)
                        albumLineTextView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null)
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    if (yearLineTextView != null)
                        yearLineTextView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null)
                        yearHeadingTextView.setVisibility(View.GONE);
                    if (yearLineTextView != null)
                        yearLineTextView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null)
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    if (shoutcastLineTextView != null)
                        shoutcastLineTextView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null)
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    if (shoutcastLineTextView != null)
                        shoutcastLineTextView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null)
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    if (descriptionLineTextView != null)
                        descriptionLineTextView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        //  Scroll to the required position
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the dialog has been laid out, when
                        // the scroll view has content height to scroll into; it happens only when
                        // a description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingTextView != null)
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    if (descriptionLineTextView != null)
                        descriptionLineTextView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    // Three routes. A live stream fetches its server's status page unless that
                    // page already proved invalid, in which case the dialog opens with empty
                    // stream info. An asset is read through its file descriptor, and anything else
                    // goes to FileInfoLoader with the URI.
                    if (audioItem.type.isLiveStream()) {
                        //  Live streams get their info from the server's status page,
                        //  unless that page already proved invalid.
                        if (isNewTrackInfo(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            final MetadataTask.LoadListener listener
                                = new Audio41031_DownloadTrackInfoListener(this, audioItem);
                            final MetadataTask shoutcastInfoTask = new MetadataTask(listener);
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[] {audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }

                    pendingAudioItem = audioItem;
                    final MetadataListener listener
                        = new Audio41031_MetadataTrackInfoListener(this, audioItem);
                    // Asset path example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a
                    // null or empty folder gives "a.mp3".
                    if (audioItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            final String fileName = audioItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String filePath =
                                (folder != null && !"".equals(folder))
                                    ? folder + "/" + fileName
                                    : fileName;
                            // openFd throws IOException when the asset is absent or stored
                            // compressed; the catch then posts a runnable for the item, showing
                            // what the playlist knows.
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                            return;
                        } catch (final IOException e) {
                            e.printStackTrace();
                            // Both are cleared before posting, so nothing counts as pending while
                            // that runnable runs.
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                //  No track info, show what the playlist knows
                                handler.post(new Audio41031_TrackInfoErrorRunnable(this, audioItem));
                            }
                            return;
                        }
                    }
                    final FileInfoLoader fileInfoTask = new FileInfoLoader(listener);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[] {audioItem.uri});
                    return;
                }
                // Reached only when no item was pending; a runnable reports that no info could be
                // fetched.
                if (handler != null) {
                    handler.post(new Audio41031_UnableToGetInfoRunnable(this));
                }
                //  Analytics
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the return from the write-settings screen. resultCode isn't used; the grant
        // is checked again instead. With access granted and a complete pending request, the flow
        // moves on to the storage permission.
        if (requestCode == 50) {
            //  Returning from the system's write settings screen
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(
                        pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                //  Permission denied, abort
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Only a phone type of NONE counts as no phone service; a null TelephonyManager counts as
        // having one.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        else
            return true;
    }

    private void setAsRingtone(final int index, final int ringtoneType) {
        //  Hand the audio item to SetRingtoneService if possible, else show a toast telling
        //  the user why it can't be set.
        final String storageState = Environment.getExternalStorageState();
        // The checks run in order: external storage mounted, playlist present, index valid, item
        // not a live stream, and phone hardware for the ringtone type only; notification and alarm
        // sounds are allowed without it. Each failed check shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service gets the item, the playlist folder and the ringtone
                            // type.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        String typeName;
        // Only the three RingtoneManager types used in this class are accepted; any other throws
        // IllegalArgumentException.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Example: title "Intro", artist "A", no album, year "1999", remote item gives "Intro (A,
     * 1999)", a space and the URI. Without a title the URI alone is used. Every result, even the
     * empty one from a null item, is wrapped in the listening_to string.
     */
    private String buildShareText(final AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            //  Title is required
            shareText = audioItem.title;
            if (shareText != null && shareText.length() > 0) {
                //  Artist, album and year are optional
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum)
                            shareText += ", " + album;
                        if (hasYear)
                            shareText += ", " + year;
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear)
                            shareText += ", " + year;
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }

                if (audioItem.isRemote()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.uri;
                }
            } else {
                //  No title, use the file name
                final String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    shareText = audioItem.uri;
                } else {
                    shareText = "";
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on the clicked view id.
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent clickIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                // With no playlist, index 0 is sent; otherwise the playlist's current index is
                // sent as is, including -1 when nothing is selected.
                final int index = (playlist != null)
                    ? playlist.getCurrentIndex()
                    : 0;
                clickIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                clickIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(clickIntent);
                //  Analytics
                getEventName();
                getString(R.string.Audio41031_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41031");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only this playlist's selection moves and the list is redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
            // then OFF again, with a toast at each step.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            //  Cycle through off, one track and all tracks
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            //  Only respond while the service is playing this playlist
            if (!isPlayingPlaylist()) return;
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // Sent by the background service any time its state changes
                // (playing/stopped/paused/etc).
                final String stateString = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for any other
                // value, including null.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Playing refreshes the controls and steadies the time; Paused shows play and
                    // blinks the time; Preparing shows the service's title and resets the time;
                    // Stopped resets the bar and time, shows play and blanks the title.
                    case Playing:
                        updatePlayerControls();
                        updatePlayButtons(true);
                        resetBlinker();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlinker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        int progress = 0;
                        // seekBar may have been cleared in onStop, so it is looked up again.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        resetBlinker();
                        // Example: a title "Track 1" is blanked, while the no_track text itself is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so its rows reflect the new state.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Sent by the background service to indicate the current position in
                // the track has changed.
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and the
                // current title isn't no_track, incoming text is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    //  Hands the new playlist to the audio service, keeping the service's current track
    //  selected when the service was already playing the same playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // When the service holds another object than the field but the same playlist, the
        // service's current track is located in the new list. It keeps the service's own index if
        // that index still holds the current item, else matches the item, else matches its URI.
        // Example: index 4 no longer holds current URI u, u sits at 6, so 6 becomes current. A
        // different playlist returns early and the service is left untouched.
        if (audioService != null && newPlaylist != null) {
            final Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                if (!activePlaylist.equals(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem audioItem =
                            audioService.getCurrentItem();
                        index = (audioItem != null)
                            ? newPlaylist.indexOf(audioItem)
                            : -1;
                        if (index == -1 && audioItem != null)
                            index = newPlaylist.indexOfUri(audioItem.uri);
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state before it is handed to
                // the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist replaces the field, gets the stored
     * modes, is synced to the service and shown. A NOT_LOADED result starts an expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: true when the service exists and either
                // holds no playlist or holds the same playlist as the old field, in which case the
                // new playlist is handed to the service below.
                boolean loadMediaPlayer = audioService != null;
                if (loadMediaPlayer) {
                    final Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null)
                        loadMediaPlayer = activePlaylist.isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist newPlaylist = Audio41031_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back at once; the expanded branch doesn't save,
                    // as the expansion was started with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (loadMediaPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();
                    // Same paused-state blinking as in onServiceConnected.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean loadMediaPlayer = audioService != null;
                if (loadMediaPlayer) {
                    final Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null)
                        loadMediaPlayer = activePlaylist.isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist newPlaylist = Audio41031_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (loadMediaPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when the manager delivered no playlist.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41031.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusValue =
                    intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf requires the STATUS extra to be a PlaylistStatus name.
                    final PlaylistStatus status =
                        PlaylistStatus.valueOf(statusValue);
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

    private void startRefreshAnimation() {
        // Expands the refresh item's action view; until the item exists, refreshPending makes
        // onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            //  Start once the menu item exists
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // refreshPending is always cleared, so a later menu creation doesn't restart the
        // animation.
        refreshPending = false;
    }

    private void updatePlayerControls() {
        // Looks the seek bar up afresh on each call and does nothing more when it isn't there.
        // With the service playing this playlist, it enables seeking, shows position and duration
        // (-1 as 0:00) and starts the one-second updater while playing. Otherwise it resets
        // everything to the disabled no-track state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already shown is kept, unless no title view is cached or the status
                    // is null or the no_track text.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position == -1) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. User drags seek only while this
                // playlist is playing, but the time label follows the drag whenever the service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onProgressChanged(
                        final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayButtons(final boolean isPlaying) {
        // The pause button shows only while this playlist is playing; after each call exactly one
        // of the two buttons is visible, as far as both are found.
        final boolean showPauseButton = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Shuffle on keeps the current drawable and uses the accent; any other mode resets the
            // shuffle drawable with the inactive tint.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // One-track mode swaps in the repeat-one drawable; both active modes end with the
            // accent filter, and off uses the tint.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(
                        this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(final String totalTimeText) {
        // Looked up once and cached; the current-time view below is cached the same way and is
        // also the view the blinker toggles.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    private void setCurrentTimeText(final String currentTimeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    private void setTrackTitle(final String trackTitle) {
        // statusText is recorded even when the view isn't found, so later checks still see the
        // latest title.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView  = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void resetBlinker() {
        // Does nothing until currentTimeView has been looked up; after that it stops blinking and
        // leaves the time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
