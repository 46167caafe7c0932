/*
 * Shows a fixed list of audio tracks built from string-array resources and drives a player bar for
 * it: play/pause, previous/next, shuffle, repeat, a seek bar and elapsed and total time labels. It
 * binds a playback service and a cache service in onStart. When the tracks are expandable, it asks
 * the playlist manager service to load or expand the playlist and adopts the result from local
 * broadcasts; otherwise onCreate builds the playlist directly. Playback commands go to the service
 * as started-service intents, while state, position and now-playing text come back as local
 * broadcasts that refresh the UI. Shuffle and repeat modes are kept in shared preferences and
 * pushed into both the local playlist and the service's playlist.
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
 * The activity is its own View.OnClickListener for the player-bar buttons and its own item-click
 * and context-menu listener for the rows, which is why updateAdapter passes this three times to
 * the PlaylistAdapter constructor. Playback itself lives in AudioService, so every control here
 * either sends that service an intent or mirrors its state.
 */
public class Audio239645 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // region Fields

    private static boolean enabled = true;
    /**
     * Static, so one ActivityHelper is shared by every instance of this activity;
     * isActivityEnabled asks it whether the activity is enabled, passing the key "none".
     */
    private static ActivityHelper helper = new ActivityHelper();

    // Private fields

    private int barColor;
    /**
     * Created lazily and reused by showToast, so a quick series of shuffle or repeat messages
     * replaces the visible text instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons, the title and time labels, and for
     * shuffle or repeat icons whose mode is on. applyColors overwrites this starting value with
     * the toolbar theme's text color or with a color passed in.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat icons whose mode is off. applyColors first sets it equal to
     * activeColor and then, when a toolbar theme exists, replaces it with
     * ThemeUtils.getSecondaryColor derived from activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Bound playback service, taken from the binder in onServiceConnected and cleared in
     * onDestroy. It stays null until binding completes, so nearly every use below is guarded by a
     * null check.
     */
    private AudioService service;
    /**
     * Bound cache service used for download state, progress and cached-file paths. Several
     * context-menu actions fall back to sending AudioCacheService an intent while this is still
     * null.
     */
    private AudioCacheService cacheService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack uses it to
     * choose between binding again and only refreshing the UI.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set when onStart issues the bind calls, so a second onStart before the connection arrives
     * does not bind twice. onStop unbinds both connections when this flag or serviceBound is true,
     * then clears both flags.
     */
    private boolean bindingPending = false;
    /**
     * Playlist shown in the list. When the service already holds a playlist for which
     * isSamePlaylist is true, this field is replaced with the service's instance, so the list and
     * the player share one object, including its current index and playback state.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The three flags gate the ringtone, notification-sound and alarm entries, both when the
     * context menu is built and when an entry is handled. Nothing in this class assigns them after
     * this initializer, so those entries stay out of the menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-row share entry of the context menu; showShare below separately decides
     * whether the toolbar share action stays in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean showShare = true;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is not found. It is saved
     * in the instance bundle and restored in onCreate. It is compared with the no_track string to
     * decide whether a stop blanks the title and whether a refresh overwrites it.
     */
    private String statusText;
    /**
     * Menu group waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm; -1 means
     * nothing is pending. requestStoragePermission also uses it as the request code, so
     * onRequestPermissionsResult can map the code back to a sound type.
     */
    private int pendingType = -1; // permission request
    /**
     * Playlist index of the row the pending permission applies to, or -1. It is read back in
     * onRequestPermissionsResult and onActivityResult and reset to -1 after every outcome.
     */
    private int pendingTrack = -1; // permission request
    /**
     * Refreshed from PodcastPreferences in each onStart; the intents built here still put 0 in the
     * PLAYER_TYPE extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation captured once in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    // Player UI

    private ImageButton playButton;
    /**
     * Play and pause share one slot: setControlsVisible shows exactly one of them. Both are looked
     * up lazily, so the methods work whether or not onCreate found them.
     */
    private ImageButton pauseButton;
    /**
     * Text views cached on first use by setTimeTotal, setTimeCurrent and setTrackTitle. onStop
     * nulls trackTitle, so the next setTrackTitle looks the view up again.
     */
    private TextView timeTotal;
    private TextView timeCurrent;
    private TextView trackTitle;
    /**
     * Visibility the next blink tick will apply. The tick applies it and then flips it, so
     * starting from false the first tick hides the elapsed time, the second shows it, and so on.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. showTrackInfo and the asset error path use it to run UI work from callbacks that may
     * arrive on a background thread.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks the elapsed-time label while playback is paused. It is started for the Paused state
     * and stopped through stopBlink, which also forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrent is only set once setTimeCurrent has run; until then a tick does nothing
            // and leaves the flag unchanged.
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Playlist UI

    private CacheStateSyncTask syncTask;
    /**
     * Assigned in onCreate. playTrack, the receivers and the click handlers call getAdapter() on
     * it directly, so they rely on onCreate having found R.id.recycler.
     */
    protected RecyclerView recycler;
    /**
     * Used to restore the saved scroll position in updateAdapter and to read the first fully
     * visible row in savePosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager. onStart creates and registers it only when it is null; onStop unregisters
     * it and sets it back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Looked up again on every refreshPlayerUi call and nulled in onStop. The Stopped branch of
     * the service receiver looks it up itself when it is still null.
     */
    private SeekBar seekBar;
    /**
     * Toolbar refresh item whose action view shows progress. It is null before the menu exists or
     * after needRefresh removed the item; in that case startRefresh only records the request in
     * progressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * True for an expandable playlist. It decides whether onCreateOptionsMenu keeps the refresh
     * item, and it is saved with the instance state.
     */
    private boolean needRefresh = false;
    /**
     * Records that a refresh indicator was requested before refreshItem existed.
     * onCreateOptionsMenu starts the indicator once the item is available, and stopRefresh clears
     * the flag.
     */
    private boolean progressWhenReady = false;
    /**
     * True when the track arrays need the playlist manager service to build the playlist; false
     * means onCreate builds it directly from the resource arrays.
     */
    private boolean expandable = false;
    /**
     * Package-private. This class only reads it, as the argument to TrackNames.getName when
     * building fallback share text.
     */
    int trackIndex = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask trackInfoLoader;
    /**
     * When true, track 0 plays once both the service and the playlist are ready. onCreate sets it
     * false, and onServiceConnected and updateAdapter clear it after acting on it.
     */
    private boolean autoPlayOnLoad;

    // Track Info

    int trackInfoScrollY = 0;
    /**
     * These strings are what dialog 2 shows. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose string
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item chosen for the info lookup. The context menu sets it before showDialog(3), and
     * onPrepareDialog reads it to start the lookup. It is saved as a Parcelable and cleared when
     * the result arrives, the lookup fails or the activity is destroyed.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata lookup started for dialog 3, or null; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view inflated when dialog 2 is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its ScrollView position.
     */
    private View trackInfoView;
    /**
     * URL whose info lookup is skipped: when an item's uri equals it, onPrepareDialog shows empty
     * stream info instead of starting a task. volatile makes a write from another thread visible
     * to the UI-thread reads here.
     */
    volatile String lastBadHtml;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retaining = false;
    /**
     * True while the track-info dialog is open. Its OK button or a cancel clears it, and it is
     * saved with the instance state. In onCreate it forces a playlist load with maximum age 0.
     */
    boolean showingTrackInfo = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of onServiceConnected and updateAdapter first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    // Service connection

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the playback service returns a ServiceBinder from binding; serviceRef.get()
            // may still give null, which the checks below allow for.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            service = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Refreshed straight away so the seek bar, times and title reflect playback that was
            // already running before this activity bound.
            refreshPlayerUi();
            if (service != null) {
                // Coming back to a paused session of this same playlist restarts the elapsed-time
                // blink at once, without waiting for a Paused broadcast.
                if (isPlaylistActive() && service.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // A service with no playlist, or an empty one, takes ours with auto-play off, so
                // binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending AutoPlayTrack wins over autoPlayOnLoad, and both are cleared so a
                // later reconnect does not replay. For example, an intent with AutoPlayTrack 3
                // plays index 3 here once, after which autoPlayTrack is -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // Icons are refreshed after the playlist swap because readRepeatMode() and
            // readShuffleMode() fall back to the playlist's or service's mode.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; service keeps its last reference until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // Cache file setup happens as soon as the cache service is bound; both calls are
            // skipped when the binder's reference yields null.
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // selectFile is called with the shared cache file name before loadAndMerge is
                // given this activity's own cache file, so the merge always follows the selection.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio239645_cache.dat");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Polling loop for the seek bar and elapsed-time label during playback. Each run reads the
     * service position and reposts itself 1000 ms later only while isPlaying() is true, so pausing
     * or stopping ends the loop until refreshPlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    // -1 means the service has no position yet; the label falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // endregion

    // region Inner classes

    final class CacheStateSyncTask extends AsyncTask {
        /**
         * The task reads all state through this reference rather than the enclosing instance.
         * doInBackground dereferences it without a null check, so it must be assigned before
         * execute().
         */
        Audio239645 activity;

        /**
         * Left empty: after cancel, AsyncTask calls onCancelled instead of onPostExecute, so a
         * cancelled sync never redraws the list.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean. The list is redrawn only when some cache record
            // changed and the activity still has its RecyclerView.
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread. It reconciles each item's cache record with the files
            // actually on disk and, when the service is bound, with the item the service is
            // playing. It returns true when any record changed, so onPostExecute knows to redraw.
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean requestDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.service != null) {
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of a real current item.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    AudioItem servicePlaylistItem = isServicePlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem next = activity.playlist.getItem(i);
                        if (next != null) {
                            String url = next.uri;
                            boolean matchesServiceItem = next.isSameAs(servicePlaylistItem);
                            // A record is only examined when the cache service reports its URL as
                            // ready.
                            if (activity.cacheService.isReady(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked downloaded loses the flag when caching is
                                // disabled or its file is not on disk.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is requested for download only when auto-download
                                // is on and the item is remote and not a live stream. The state
                                // tested is the one in the record fetched before the updates
                                // above.
                                if (requestDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (next.isRemote() && !next.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(next.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !matchesServiceItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item takes its status from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state it is skipped without marking a change.
                            if (isServicePlaylist && matchesServiceItem) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.service.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound playback service only the downloaded-flag reconciliation
                    // runs. The continue statements skip setting updated when a record already
                    // agrees with the disk.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem next = activity.playlist.getItem(i);
                        if (next != null) {
                            String url = next.uri;
                            if (activity.cacheService.isReady(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxed so it arrives as the Object result of onPostExecute.
            return new Boolean(updated);
        }
    }

    /**
     * Receives the service's playback broadcasts through the local broadcast manager and mirrors
     * them into the player bar and the list. onStart registers it for exactly the five actions
     * tested here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than the one shown are ignored, so playback
            // started from another screen never changes this player bar.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                // The player type extra is read, but its value is not used.
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(name)) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, blinking stops and progress resets to zero.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        setControlsVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // onStop nulls seekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        setControlsVisible(false);
                        stopBlink();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // text, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi restarts the progress loop and reloads the duration,
                    // position and title of the playing track.
                    case Playing:
                        refreshPlayerUi();
                        setControlsVisible(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the elapsed-time blink; Preparing,
                    // Stopped and Playing stop it again.
                    case Paused:
                        setControlsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-item status follows the player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 and is shown both on the seek bar and, formatted
                    // by TimeFormat, in the elapsed-time label.
                    int pos = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormat.format(pos));
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty or absent text shows the no_track string. While the service is stopped,
                // any other text becomes an empty title unless the current title is no_track,
                // matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (service != null && service.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message takes the title slot and so also becomes statusText.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the playlist the manager
     * built with the same steps. NOT_LOADED falls back to expanding, and ERROR only ends the
     * refresh indicator after an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or plays this one, meaning the new playlist may be handed to the
                // service.
                boolean sameTracks = false;
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        sameTracks = true;
                    }
                }
                // Modes are read before the swap because readRepeatMode and readShuffleMode fall
                // back to the current playlist. The saved preferences then override whatever modes
                // the loaded playlist carried.
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio239645.this.readShuffleMode();
                Playlist playlist = Audio239645_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio239645.this.playlist = playlist;
                    Audio239645.this.playlist.repeatMode = repeatMode;
                    Audio239645.this.playlist.shuffleMode = shuffleMode;
                    // applyPlaylist carries the service's current index and playback state into
                    // the new playlist before the adapter, icons and saved copy are updated.
                    applyPlaylist(Audio239645.this.playlist);
                    updateAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (sameTracks) {
                        // sameTracks is only set inside the service null check above, so service
                        // is non-null here.
                        service.setPlaylist(Audio239645.this.playlist);
                        service.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (service != null) {
                        if (isPlaylistActive() && service.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so a fresh expansion starts; its result arrives as
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED with two differences: the playlist is not saved
                // here, because the expand request already set SAVE_AFTER_EXPANDING, and the
                // refresh indicator always stops.
                boolean sameTracks = false;
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        sameTracks = true;
                    }
                }
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio239645.this.readShuffleMode();
                Playlist playlist = Audio239645_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio239645.this.playlist = playlist;
                    Audio239645.this.playlist.repeatMode = repeatMode;
                    Audio239645.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio239645.this.playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (sameTracks) {
                        service.setPlaylist(Audio239645.this.playlist);
                        service.startPosition = 0;
                    }
                }
                stopRefresh();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING has a visible effect, ending the refresh indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // endregion

    // region Overridden methods

    @Override
    public final String[] getActivityClasses() {
        // Activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isActivityEnabled() {
        // The enabled state is delegated to the shared helper.
        return (helper.isEnabled(this, "none"));
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239645_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // The player bar is not part of this layout directly; onCreate inflates it from a
        // ViewStub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the UI and restores saved state, then picks how to obtain the playlist. It goes
     * through the playlist manager when the tracks are expandable, builds from resource arrays
     * otherwise, and waits when the manager is already busy. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers every receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio239645_activity_title);

        // Inflate the player bar control
        ViewStub playerBarStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerBarStub != null) {
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub. If inflation returns null, the stub is hidden.
            playerBarStub.setLayoutResource(R.layout.music_controls);
            playerBarStub.setInflatedId(View.NO_ID);
            View playerBar = playerBarStub.inflate();
            if (playerBar == null) {
                playerBarStub.setVisibility(View.GONE);
            }
        }

        // Initialize playback control button click events
        if (playButton == null) {
            // Each button is looked up only if still null, and all six player-bar buttons route
            // their clicks to onClick.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up playlist UI: RecyclerView, etc.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter contents do not change
        // the view's own size, so it can skip relaying out the view itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Restore state if possible
        if (savedInstanceState != null) {
            // The keys here must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title through setTrackTitle writes the view and statusText
                // together.
                setTrackTitle(statusText);
            }
            // Refresh-indicator state survives recreation, so a spinner that was running before
            // rotation resumes once the menu is built.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process intent
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation after rotation never
        // triggers auto-play a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;

        // A new load starts only when the manager is idle; otherwise the activity waits for the
        // manager's broadcast to deliver the playlist.
        if (!Audio239645_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this, R.array.Audio239645_track_types, R.array.Audio239645_track_files);
            if (expandable) {
                needRefresh = true;
                // maxAge is 0 when the info dialog is showing or a lookup is pending. Otherwise it
                // is 86400000, which as milliseconds is 24 × 60 × 60 × 1000, one day.
                long maxAge = showingTrackInfo || pendingInfoItem != null ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // For non-expandable tracks the playlist is built here from the files, titles,
                // descriptions and types arrays, with shuffle and repeat taken from preferences,
                // and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239645/playlist_351623_214224_239645";
                expander = expander.addTracks(this, R.array.Audio239645_track_files, R.array.Audio239645_track_titles, R.array.Audio239645_track_descriptions, R.array.Audio239645_track_types);

                // Track and playlist settings

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = readShuffleMode();
                expander.repeatMode = readRepeatMode();
                // The id is the activity's class name; expandPlaylist uses the same id.
                expander.id = getClass().getName();

                // Build playlist
                playlist = expander.build();
                updateAdapter();
            }
        }
        else {
            // The manager is busy. On a fresh start expandable and needRefresh are recomputed;
            // after recreation the restored values are kept. A running expansion gets the refresh
            // indicator.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Audio239645_track_types, R.array.Audio239645_track_files);
                needRefresh = expandable;
            }
            if (Audio239645_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ad);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the active color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * -1 means derive the active color from the toolbar theme's text color; without a toolbar
     * theme attribute the previous activeColor is kept. inactiveColor is then derived from
     * activeColor and applied only to the shuffle and repeat icons, which updateShuffleIcon and
     * updateRepeatIcon may recolor later.
     */
    private void applyColors(int newActiveColor) {
        // Apply colors
        if (newActiveColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarColor = ThemeUtils.getThemedContext(this, toolbarThemeId);
                activeColor = ThemeUtils.getTextColor(toolbarColor);
            }
        }
        else {
            activeColor = newActiveColor;
        }
        // Without a toolbar theme, inactive equals active, so the mode icons look the same whether
        // on or off.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarColor = ThemeUtils.getThemedContext(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarColor, activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int toolbarColor, int theme) {
        // -1 leaves the player-bar background unchanged. Any other value is stored in barColor and
        // painted on R.id.music_controls.
        if (toolbarColor != -1) {
            barColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(barColor);
            }
        }

        // The second argument goes to applyColors(int) as the active color, so -1 there again
        // means derive it from the theme.
        applyColors(theme);
    }

    private static String eventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three receivers, each at most once until onStop undoes
     * it. It then draws the player bar for whatever state is known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // The START action with player type 0 is the intent that gets bound. BIND_AUTO_CREATE
            // creates the service if it is not running, and the cache service is bound alongside
            // with the same flag.
            Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach service receiver
        if (serviceReceiver == null) {
            // Local broadcasts reach only receivers in this process, and each filter lists exactly
            // the actions its receiver tests for.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the service receiver
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        // Attach set ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the ringtone receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Attach playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the playlist manager receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this shows the idle state: a disabled seek bar, zero times
        // and the no_track title.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED manager status starts a
        // new expansion; a SAVED status reloads the saved file with a maximum age of 24 hours.
        if (expandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio239645_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each time the activity leaves the foreground, the first fully visible row and the
        // playlist's state and index are stored.
        savePosition();
        retaining = false;
    }

    @Override
    public final void refreshAds() {
        // Reloads the ad into the content ad container after the base class refresh.
        super.refreshAds();
        final LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ad);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist if needed
        if (expandable && !Audio239645_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager reports saving or expanding, so two requests never run at
            // once.
            savePlaylist();
        }

        // Stop cache sync task
        if (syncTask != null) {
            // Cancelled with interruption allowed; a cancelled AsyncTask skips onPostExecute, so
            // no redraw follows after the activity stops.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind service
        if (serviceBound || bindingPending) {
            // Both connections are unbound together, matching onStart, which binds them together.
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindingPending = false;
        }

        // Detach receivers
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear playlist activity-related UI
        trackTitle = null;
        // Cached views are dropped so the next refresh looks them up again; stopRefresh collapses
        // any running indicator.
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // Stop track info task
        if (trackInfoTask != null) {
            // A running lookup is cancelled and its item dropped before the activity goes away.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        // Release service
        service = null;
        // service is released here rather than in onStop, so the reference stays set from
        // unbinding until destruction. Blinking stops so the timer no longer touches the label.
        stopBlink();

        // Clean up
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration-change retain is under way; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Everything written here is read back in onCreate under the same keys; the info item is
        // written only when present.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise no offset
        // is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // endregion

    // region Private methods

    private void expandPlaylist() {
        // Starts a fresh expansion. A playlist shell with path, load mode, modes and id, but no
        // addTracks call, becomes the manager's current playlist. The intent carries the resource
        // ids for files, titles, descriptions and types plus the JSON file to save to.
        // PlaylistManagerReceiver handles the outcome, and the refresh indicator runs until then.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239645_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239645/playlist_351623_214224_239645";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = readShuffleMode();
        expander.repeatMode = readRepeatMode();
        expander.id = getClass().getName();
        Audio239645_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239645_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239645_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239645_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239645_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239645_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Binds the current playlist to the list and restores the saved scroll position. When a
     * service and a playlist both exist, it also serves a pending auto-play request.
     */
    private void updateAdapter() {
        if (recycler == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239645);
            recycler.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePosition through getPreferences, which is private to
            // this activity; 0 when never saved.
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
        if (playlist != null && service != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist.
            // For example, with the service paused on this same playlist nothing plays, but the
            // request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnLoad = false;
            }
            else if (autoPlayOnLoad) {
                boolean isSamePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Report event
        Analytics.logEvent("Audio", "Play", "Audio239645");
    }

    /**
     * Moves the playlist's index to position and asks the service to play it. The row is looked up
     * through the adapter, so nothing is sent unless the adapter returns an item and the service
     * is bound.
     */
    private void playTrack(int position) {
        // Update playlist index
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null) {
            if (service != null) {
                // The service gets this playlist with auto-play off, then learns which index to
                // play from a started-service intent.
                service.setPlaylist(playlist);
                service.startPosition = 0;
                service.setAutoPlay(false);
                Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Nulling trackTitle makes refreshPlayerUi overwrite the title with the service's
                // now-playing text.
                trackTitle = null;
                // If the binding was lost, the play intent itself is bound, and the connection
                // callback refreshes the UI when it arrives.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. Any component opening the same
     * name sees the same modes, unlike getPreferences, which holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon and stores
     * the mode's enum name. It shows message only when non-empty; menu selections pass null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update repeat mode
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update UI
        updateRepeatIcon(repeatMode);

        // Save setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; readRepeatMode() reads it back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each for
     * SHUFFLE. The service playlist is reshuffled only when there is no local playlist or
     * hasSameOrder(playlist) is false. Switching to SEQUENTIAL only changes the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIcon(shuffleMode);

        // Save setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf either returns a constant or throws, so
     * the playlist, service and OFF fallbacks below apply only when getPrefs() returns null.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (service != null) {
                repeatMode = service.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffle mode from preferences, default SEQUENTIAL; same rules as readRepeatMode().
     */
    private Playlist.ShuffleMode readShuffleMode() {
        // The key is PLAYLIST_MODE, which setShuffleMode writes with the enum name.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (service != null) {
                shuffleMode = service.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, as listIndex. When a playlist exists
     * it also stores its playback state name and current index, then commits synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // endregion

    // region Menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps or removes the share and refresh items according to showShare and needRefresh,
        // then hands the inflated menu to the base class's createOptionsMenu.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced onto the toolbar with its icon.
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat radio entries from the saved preferences each time the
        // menu opens, so they match changes made with the player-bar buttons. Any mode other than
        // SEQUENTIAL checks shuffle on; OFF and unknown repeat modes check repeat off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = readRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave handled false, including both shuffle entries, are also passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // No navigation happens; the item only shows the no_current_track message.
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
            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position is saved first because updateAdapter restores it when the
            // expanded playlist arrives.
            case R.id.refresh:
                // Save position
                savePosition();

                // Expand the playlist again
                expandPlaylist();

                // Record analytics event
                Analytics.logEvent("Audio", "Refresh", "Audio239645");

                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;
            // Stop goes to the service as a started-service intent; without a service the item is
            // still marked handled.
            case R.id.stop:
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's current track: the listening_to text with the
                // now-playing title, then its URI for remote items. Otherwise the local current
                // item is described, and TrackNames supplies a name when still empty. E.g. title T
                // on remote URI U gives listening_to for T, a space, then U.
                String shareText = "";
                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    private boolean isPlaylistActive() {
        return (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()));
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row index, which onContextItemSelected decodes. An invalid index
     * gets no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // A null item gets the generic menu title and no info entry; the other entries are
                // still added according to their flags.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index travels as the menu item id; NO_POSITION goes to the base class.
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Records the item and opens progress dialog 3; onPrepareDialog starts the actual
            // lookup.
            case 6: // track info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        pendingInfoItem = selected;
                        showDialog(3);
                    }
                }
                return true;
            // Sound entries first need system write-settings access, then storage permission.
            // requestWriteSettings resumes the chain from onActivityResult.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            // Share text comes from describeItem. Problems are reported with a toast, and
            // ACTION_SEND is started only when an intent was built.
            case 4: // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download, then play, for remote non-live items only. A PendingIntent that starts
            // AudioService on this index is given to the cache service, or to an AudioCacheService
            // DOWNLOAD intent as AUTOPLAY_INTENT when not bound. The service intent also carries a
            // PendingIntent that loads the saved playlist.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    boolean startService = (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream());
                    if (startService) {
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // PendingIntents with equal intents and the same request code resolve to
                        // the same token.
                        int requestCode = IdGenerator.next();
                        Playlist servicePlaylist = playlist;
                        String servicePlaylistTitle = audioItem.title;
                        Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239645_PlaylistManager.getActionPrefix());
                        if (servicePlaylistTitle != null && !servicePlaylistTitle.isEmpty()) {
                            serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", servicePlaylistTitle);
                        }
                        Intent playlistIntent = Audio239645_PlaylistManager.createLoadIntent(this, "Audio239645_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingServiceIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingServiceIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingServiceIntent);
                            }
                            else {
                                Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingServiceIntent);
                                startService(intent);
                            }

                            // Report event
                            Analytics.logEvent("Audio", "Play", "Audio239645");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues a download without playback; live streams and local items are skipped.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    boolean startService = (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream());
                    if (startService) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row, as a tap on it would.
            case 14:
                playTrack(index);

                // Report event
                Analytics.logEvent("Audio", "Play", "Audio239645");
                return true;
            case 15:
                playTrack(index);

                // Report event
                Analytics.logEvent("Audio", "Play", "Audio239645");
                return true;
            // Pause and stop act only when this playlist is the service's and the index is valid;
            // they also set the service's start position to 0 and auto-play off.
            case 16: // pause
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isValidIndex(index)) {
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                    Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17: // stop
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isValidIndex(index)) {
                    service.startPosition = 0;
                    service.setAutoPlay(false);
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
                return true;
            // Resets saved progress. For the service's own playlist it also seeks the player to 0;
            // for another playlist only the cache's stored progress is reset, which needs the
            // cache service. The rows redraw only when something was reset.
            case 18: // reset progress
                if (service != null && playlist != null) {
                    boolean servicePlaylistUpdated = false;
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isValidIndex(index)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        servicePlaylistUpdated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        servicePlaylistUpdated = true;
                    }
                    if (servicePlaylistUpdated) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when not bound.
            case 19: // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Remembers type and row. With storage permission already granted it applies the sound at once
     * and clears the pending state. Otherwise it asks, first showing a rationale dialog when the
     * platform says one is due; type doubles as the request code.
     */
    private void requestStoragePermission(int type, int selected) {
        pendingType = type;
        pendingTrack = selected;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why we need permission
                DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
                    // OK launches the system permission request; Cancel or any other button drops
                    // the pending request.
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio239645.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener pcl = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };

                showConfirm(getString(R.string.file_save_permission_request), pl, pcl);
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        }
        else {
            switch (type) {
                case 1:
                    setRingtone(selected, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(selected, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(selected, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * One listener receives both buttons and tells them apart by which; a back press or outside
     * touch goes to pcl.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener pl, DialogInterface.OnCancelListener pcl) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, pl)
                .setNegativeButton(android.R.string.cancel, pl)
                .setOnCancelListener(pcl)
                .create()
                .show();
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // If the request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1 to 3 are the sound types set by requestStoragePermission; an empty
            // or denied result does nothing. The pending state is cleared after every result,
            // including codes passed to the base class.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this app with
     * request code 50. onActivityResult re-checks access and continues to the storage step.
     */
    private void requestWriteSettings(int type, int selected) {
        pendingType = type;
        pendingTrack = selected;

        // Show dialog explaining why we need permission
        DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen where the user can grant the setting
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the settings screen on this app's entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener pcl = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };

        showConfirm(getString(R.string.write_settings_permission_request), pl, pcl);
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so access counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when a lookup finishes, possibly off the UI thread, so the dialog work is posted to
     * the handler. It closes progress dialog 3, fills the info strings and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);
                // Without stream info only the item title shows and the stream section is empty.
                // With info, a non-empty song title is appended after two line separators: item R
                // and song S give R, two separators, then S. Status 0 reads offline, any other
                // value online.
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String LS = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + LS + LS + info.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = (
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LS +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + LS +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + LS +
                                    getString(R.string.metadata_bitrate, info.bitrate) );
                }
                // Artist, album and year are always cleared here, so onPrepareDialog hides those
                // sections for info shown through this method.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                // Report event
                if (isNewTrackInfo(item.uri)) {
                    // Analytics separates lookups for a URL other than lastBadHtml from repeats of
                    // it.
                    Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                }
                else {
                    Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    private boolean isNewTrackInfo(String url) {
        // A null URL counts as not new.
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs: 2 shows track info and 3 is the indeterminate progress shown during
        // a lookup. showDialog creates each one once, and onPrepareDialog refills it.
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });

                // Initialize dialog
                dialog = alertBuilder.create();
                break;
            }
            // Cancelling the progress dialog cancels the lookup and removes dialog 3, so the next
            // showDialog(3) builds a fresh one. With no task running, the cancel does nothing
            // more.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 the title always shows, with a fallback text. Each other section (artist,
        // album, year, stream, description) shows its heading, divider and text only when its
        // string is non-empty; otherwise all three are GONE.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is true and the content view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            // An empty or null title shows the track_has_no_title text instead of
                            // hiding the section.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the ScrollView has laid out
                            // its new text. trackInfoScrollY is 0 for fresh info and the restored
                            // offset after recreation.
                            final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 starts the lookup: stream metadata for live items, file or asset
                // metadata otherwise; a null item closes the dialog with a toast.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        // A URL equal to lastBadHtml skips the lookup and shows the item with
                        // empty stream info.
                        if (isNewTrackInfo(url)) {
                            pendingInfoItem = item;
                            MetadataTask.LoadListener listener = new Audio239645_DownloadTrackInfoListener(this, item);
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{url});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingInfoItem = item;
                        MetadataListener listener = new Audio239645_MetadataTrackInfoListener(this, item);
                        // Asset paths get the playlist folder as prefix when there is one: folder
                        // "a" and uri "b.mp3" open "a/b.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is absent or stored compressed.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            }
                            catch (IOException e) {
                                // The lookup is abandoned, and an error runnable is posted to
                                // report it.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio239645_TrackInfoErrorRunnable(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoLoader task = new FileInfoLoader(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, an error runnable is posted instead of starting a
                    // task.
                    if (handler != null) {
                        handler.post(new Audio239645_UnableToGetInfoRunnable(this));
                    }

                    // Report event
                    Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access was granted and a request is
        // pending, the storage-permission step follows; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestStoragePermission(pendingType, pendingTrack);
                }
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        // A device without a TelephonyManager counts as a phone; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone when the type is ringtone. Each failure shows a toast naming the sound type. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selected = null;
            if (playlist.isValidIndex(index)) {
                selected = playlist.getItem(index);
            }
            if (selected != null) {
                if (selected.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", selected);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, adds the URI for
     * remote items, uses the URI when there is no title, and wraps the result in the listening_to
     * string. E.g. title T, no album, artist R, year Y gives "T (R, Y)".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                description = title;
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }


    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play gives the local playlist to the service and plays its current index, or index 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startPosition = 0;
                Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                // Report event
                Analytics.logEvent("Audio", "Play", "Audio239645");
            }
        }
        else if (id == R.id.pause) {
            if (service != null) {
                Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (service != null) {
                Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service when it plays this playlist. Otherwise only
            // the local index moves and the rows redraw, and nothing plays.
            if (isPlaylistActive()) {
                Intent playIntent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                startService(playIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent playIntent = new Intent(service.getNextAction(), null, this, service.getClass());
                startService(playIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved preference, not on
            // the playlist field.
            if (readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode current = readRepeatMode();
            switch (current) {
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

    private void startRefresh() {
        // Without the menu item yet, the request is remembered and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefresh() {
        // The remembered request is always cleared, even when no item exists.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the player bar from the service. When this playlist is active and the service has a
     * track, it enables the seek bar with duration, position, times and title. Otherwise it
     * disables the bar, zeroes the times, shows no_track and redraws the rows. While playing, it
     * starts the one-second progress loop.
     */
    private void refreshPlayerUi() {
        // Set up seek bar callback
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The title is overwritten only when no view is cached, no status is known or
                    // it shows no_track, so an error message set earlier survives a refresh.
                    if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    // Restore previous progress if any
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = service.getDuration();
                    // A duration of -1 shows "0:00".
                    if (duration != -1) {
                        setTimeTotal(TimeFormat.format(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only for the active playlist; the elapsed label
                // follows the thumb whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlaylistActive()) {
                                service.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Shows pause while playing and play otherwise.
                setControlsVisible(service.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setControlsVisible(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge as the MAX_AGE_MILLISECS
     * extra; PlaylistManagerReceiver handles the resulting broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.action.LOAD", null, this, Audio239645_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239645_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239645.PlaylistManager.action.SAVE", null, this, Audio239645_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239645_playlist.json");
        // The playlist is set on the manager before the SAVE intent starts, because the intent
        // names only the file.
        Audio239645_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setControlsVisible(boolean playing) {
        // Pause shows only when playing and this playlist is the service's. For example,
        // playing=true while the service plays another playlist still shows play.
        boolean control = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (control) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (control) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolors and keeps whatever drawable the button has; the other
                // cases reset the shuffle drawable with the inactive tint.
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                // Only OFF and unrecognised modes use the inactive tint; ONE_TRACK switches to the
                // repeat-one drawable.
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        // Both icons follow the saved preferences, falling back to playlist or service modes.
        updateShuffleIcon(readShuffleMode());
        updateRepeatIcon(readRepeatMode());
    }

    private void showToast(String message) {
        // Empty messages are ignored, so callers can pass null to stay silent.
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found.
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    private void stopBlink() {
        // Requires timeCurrent; it then stops the timer and leaves the label visible, whatever
        // phase the blink was in.
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasCachedFile(String path) {
        // True only for a non-empty path whose resolved cache path exists on disk; false while the
        // cache service is not bound.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Brings newPlaylist in line with what the service plays, then hands it to the service.
     * Nothing happens without a service or new playlist, or when the service plays an unrelated
     * playlist.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (service == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.equals(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's index is kept when its item at that index is the service's current
                // item. Otherwise newPlaylist is searched for the current item, then by its URI.
                // E.g. if index 4 no longer holds the current item, indexOf may find it at 6.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                    AudioItem currentItem = service.getCurrentItem();
                    index = (currentItem != null ? newPlaylist.indexOf(currentItem) : -1);
                    if (currentItem != null && index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                }
                // An index of -1 or out of range leaves newPlaylist's current index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied whenever the service has a playlist.
            newPlaylist.playbackState = service.getState();
        }
        // Past the early returns, the service always receives newPlaylist with its start position
        // reset to 0.
        service.setPlaylist(newPlaylist);
        service.startPosition = 0;
    }

    // endregion
}
