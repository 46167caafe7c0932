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

public class Audio41020 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Static members
    private static AndromoActivity.ActivityHelper themeHelper = new ActivityHelper();

    /**
     * Request codes for ActivityCompat.requestPermissions. Values 1 to 3 equal the context menu
     * group ids and the pending permission types, because setSoundWithStoragePermission passes its
     * type straight through as the request code and onRequestPermissionsResult switches on these
     * constants.
     */
    static final int RESULT_PERMISSIONS_RINGTONE = 1;
    static final int RESULT_PERMISSIONS_NOTIFICATION_SOUND = 2;
    static final int RESULT_PERMISSIONS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult picks it out to resume
     * the pending sound action.
     */
    static final int RESULT_PERMISSIONS_SYSTEM_SETTINGS = 50;

    @Override
    protected final boolean isActivityEnabled()
    {
        return themeHelper.isEnabled(this, "none");
    }


    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio41020_activity_title);
    }


    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }


    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }


    private static boolean firstLaunch = true;

    private AudioService audioService;                // Bound service that plays the audio track.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;    // Recycler view used to display playlist.
    protected LinearLayoutManager layoutManager;
    /**
     * Index passed to TrackNames.getName for the fallback share text; starts at -1.
     */
    int lastSelectedIndex = -1;
    /**
     * Ringtone-type action (1 to 3) and track index waiting on a permission answer; -1 in both
     * means nothing is pending. The answer handlers and the dialog cancel paths put both back to
     * -1 when the wait ends.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Starting values only; applyThemeColors, called at the end of onCreate, overwrites them from
     * the toolbar theme when the theme sets one.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Background of the controls bar, stored only by applyColors when its background argument is
     * not -1.
     */
    private int controlsBackgroundColor;

    /**
     * serviceBound turns true in onServiceConnected. bindingInProgress is set when a bind is
     * requested and keeps onStart from binding a second time before the connection arrives. onStop
     * unbinds both services when either flag is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Each flag decides whether its sound entry is added in onCreateItemContextMenu and whether
     * onContextItemSelected acts on that entry.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    /**
     * Track info dialog state. The strings are what onPrepareDialog shows, and a null or empty
     * string hides that section. They and showingTrackInfo are written to the saved-state bundle,
     * so the dialog comes back with the same text after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stream URL whose info fetch was recorded as failing; isNewInfoUrl makes onPrepareDialog skip
     * fetching it again. volatile makes a write from another thread visible to the main thread,
     * which reads it.
     */
    volatile String lastBadInfoUrl;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and applied again through a
     * post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; null until that dialog
     * has been created.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null means a request is pending. It is saved under
     * "GettingTrackInfo" so a recreated activity can start the request again. showTrackInfo, the
     * loading dialog's cancel listener, the asset error path and onDestroy set it back to null.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch (a MetadataTask, AssetInfoTask or FileInfoLoader). It is kept so the loading
     * dialog's cancel listener and onDestroy can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * the failure paths of onPrepareDialog use it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    private TrackInfoTask serviceCallback;

    private SeekBar seekBar;                        // Playback progress.
    private TextView currentTimeText;               // Current playback time.
    private TextView totalTimeText;                 // Total playback time.
    private TextView trackTitleText;                // Title of current track
    /**
     * Text last passed to setTrackTitle, stored even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a title may be
     * cleared or refreshed.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onRestart and onStop deal with the manager, and it is kept in the saved-state bundle.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;

    /**
     * List shown in the RecyclerView. It is replaced when the manager delivers a loaded or
     * expanded list, and on connect when the service's own list matches it.
     * isPlayingCurrentPlaylist compares it with the service's list.
     */
    private Playlist currentPlaylist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first runs with both a list and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
     * that the refresh animation was requested before the menu existed, so onCreateOptionsMenu can
     * start it.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * The menu's refresh item; null while there is no menu or after the item has been removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM; // Type of player UI.

    /**
     * One toast reused by showToast for every message.
     */
    private Toast toast = null;

    /**
     * configChanging is set when a non-configuration instance is retained and cleared in onPause.
     * playFirstPending asks for track 0 once a list and a service are both present, and onCreate
     * starts it as false.
     */
    private boolean configChanging;
    private boolean playFirstPending;

    /**
     * Receives the player's local broadcasts and mirrors them in the controls and the list rows.
     * It is registered in onStart and unregistered in onStop, so it only runs while the activity
     * is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // isPlayingCurrentPlaylist is also false before the service connects and before a list
            // is loaded, so broadcasts that arrive early are dropped here as well.
            if (!isPlayingCurrentPlaylist())
            {
                // If we're not playing this playlist, we are not interested in changes to its status.
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                AudioService.PlaybackState state;
                String stateStr = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or is not the name of a PlaybackState
                // constant, so the service has to send the enum name.
                state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state)
                {
                    // Paused keeps the position on screen but shows the play button and starts
                    // blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    // Preparing resets the position to 0:00, shows the pause button before sound
                    // starts, and stops any blinking so the time is shown steadily.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTitle();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing rebuilds the whole control state from the service, which also starts
                    // the once-a-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTitle();
                        break;

                    // onStop sets seekBar to null, so it may need finding again before it can be
                    // reset.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitle();
                        // A title other than the no_track text is cleared to an empty line. The
                        // no_track text itself stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                // After any state change, the adapter redraws every row so the rows can show the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // The extra is the position in milliseconds, the same unit as the seek bar maximum
                // that updatePlaybackUi takes from getDuration; for example, 83000 sets progress
                // 83000 and the text from TimeFormat.format(83000).
                if (seekBar != null)
                {
                    int msec = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormat.format(msec));
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. Otherwise, while the player
                // is stopped and the title shows something other than no_track, the new text is
                // replaced with an empty string, which matches what the Stopped case leaves.
                if (s == null || s.length() == 0)
                {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    s = "";
                }
                setTrackTitle(s);
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title unchanged.
                String msg = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles results from Audio41020_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's current list and apply the stored shuffle and repeat modes to it. Only LOADED
     * saves the list again, and EXPANDED also stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist newPlaylist;
            boolean playing;

            String action = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before currentPlaylist is replaced: true when the service holds no
                // list, or holds one that matches the list about to be replaced. The new list is
                // then pushed to the service.
                playing = audioService != null &&
                          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // The modes come from the preferences, so values carried by the new list are
                // overwritten by the user's latest choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio41020_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the screen and the service untouched.
                if (newPlaylist != null)
                {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // updateServicePlaylist may carry the playing track's index into the new list
                    // before the service receives it.
                    updateServicePlaylist(currentPlaylist);

                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Save new playlist so we don't keep processing it
                    savePlaylist();

                    // When the service had no list or a matching one, the list is set again with
                    // start position 0, after updateServicePlaylist may already have done so.
                    if (playing)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // The paused check runs after this refresh, so the time blinks again if this
                    // list is in the service and paused.
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays
                // by expansion.
                requestPlaylistExpand();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as for PLAYLIST_LOADED but without saving, since
                // requestPlaylistExpand already asks the manager to save after expanding.
                playing = audioService != null &&
                          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio41020_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    updateServicePlaylist(currentPlaylist);

                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a list arrived, so the refresh indicator stops once an
                // expand finishes.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing special is done when a playlist is saved.
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is a PlaylistStatus name, and only ERROR_EXPANDING has an
                // effect, stopping the refresh indicator. valueOf throws on a name that is not a
                // constant.
                String s = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass over currentPlaylist that brings the AudioCacheService records in line with
     * the files on disk and with the player. doInBackground returns whether any record changed,
     * and onPostExecute redraws the list only then. It reads the activity's fields through
     * activity from the worker thread, and onStop cancels it.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio41020 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Set whenever a cache record is changed, so the list is redrawn only when needed.
            boolean visiblePlaylistChanged = false;

            if (activity.currentPlaylist != null && activity.audioCacheService != null)
            {
                // When caching is disabled, usePath is false, so every downloaded flag is treated
                // as having no file behind it and gets cleared below.
                boolean usePath = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Player is started, so get the current item
                    boolean isPlayingPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    // When another list is playing, AudioItem.empty() is used as the current item,
                    // so isSameAs matches no track in this list.
                    currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.currentPlaylist.size();

                    // The loop also checks isCancelled, so the cancel(true) from onStop ends the
                    // pass between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean isPlayingTrack = track.isSameAs(currentItem);

                            // Stop downloads of non-current tracks and update flags for completed downloads
                            if (activity.audioCacheService.isReady(url))
                            {
                                // Two repairs happen here. A record flagged as downloaded whose
                                // file is gone loses the flag. A record in state DOWNLOADED
                                // without the flag gets the flag if the file exists, or goes back
                                // to NONE if not. Example: with caching disabled and downloaded
                                // true, the flag is cleared.
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.downloaded)
                                {
                                    if (!(usePath && activity.cachedFileExists(item.fileName)))
                                    {
                                        // File is not there, so flag it as not loaded
                                        activity.audioCacheService.setDownloaded(url, false);
                                        visiblePlaylistChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (usePath && activity.cachedFileExists(item.fileName))
                                    {
                                        // File is there, so flag it as loaded
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    visiblePlaylistChanged = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // With auto download on, queued tracks that have a source and are
                                // not live streams are handed to requestDownload.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Start downloading queued tracks
                                    if (track.hasSource() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.requestDownload(track.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Update status of any track that is no longer playing
                                    if (!isPlayingPlaylist || !isPlayingTrack)
                                    {
                                        // A track still marked PLAYING or STREAMING that is not
                                        // the service's current track in this list is set to
                                        // STOPPED.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        visiblePlaylistChanged = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while it is paused. In any other player state its record
                            // is left alone.
                            if (isPlayingPlaylist && isPlayingTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    visiblePlaylistChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    visiblePlaylistChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Player not started, so scan for completed downloads and update flags
                    int count = activity.currentPlaylist.size();

                    // Same download-flag repairs as above, without the playback-state updates,
                    // since audioService is null here.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            if (activity.audioCacheService.isReady(url))
                            {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.downloaded)
                                {
                                    if (!(usePath && activity.cachedFileExists(item.fileName)))
                                    {
                                        // File is not there, so flag it as not loaded
                                        activity.audioCacheService.setDownloaded(url, false);
                                        visiblePlaylistChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (usePath && activity.cachedFileExists(item.fileName))
                                    {
                                        // File is there, so flag it as loaded
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    visiblePlaylistChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the result fits the untyped AsyncTask signature and reaches onPostExecute.
            return new Boolean(visiblePlaylistChanged);
        }

        @Override
        protected void onPostExecute(Object object)
        {
            Boolean visiblePlaylistChanged = (Boolean)object;

            // A cancelled pass makes no change to the UI.
            if (isCancelled())
            {
                return;
            }

            if (visiblePlaylistChanged)
            {
                if (activity.recyclerView != null)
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
     * Bound cache service and its bound flag, both set by cacheServiceConnection.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Connection for AudioService. On connect it reconciles the service's list with this screen's
     * list, plays any pending auto-play track, and syncs the shuffle and repeat buttons with the
     * stored modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the service, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The service is reached through the binder's serviceRef; each step below checks
            // audioService for null before using it.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, so the paused check and the list reconciliation
            // start from the service's current state.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // Get state of music player. If paused, blink the current time.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // When the service holds a non-empty list matching currentPlaylist, that list replaces
            // currentPlaylist and is given to the adapter, so the screen shows the list the
            // service actually plays.
            if (currentPlaylist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    boolean match = currentPlaylist.isSamePlaylist(servicePlaylist);
                    if (match)
                    {
                        // Update with newer playlist
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        // Binding always halts the player with setAutoPlay(false). The matching
                        // case then shows the service's list, and the other case installs this
                        // activity's list.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Set the service playlist
                    audioService.setPlaylist(currentPlaylist);
                    // This branch runs only when the service's list is null or empty. A different
                    // non-empty list already in the service is left in place.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch with an "AutoPlayTrack" index plays that track immediately, without the
                // idle check that refreshPlaylistView makes, and the index is then consumed.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Update the status of the shuffle & repeat buttons
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound changes here.
            serviceBound = false;
        }
    };


    /**
     * Handles communication from cache service to activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // We've bound to the service, cast the IBinder and get the instance
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // selectFile runs before loadAndMerge, so the merge of "Audio41020_cache.dat" happens
            // with "audio_cache.dat" already selected.
            if (audioCacheService != null)
            {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio41020_cache.dat");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Disconnect clears the bound flag and serviceCallback; audioCacheService keeps its
            // reference.
            cacheServiceBound = false;
            serviceCallback = null;
        }
    };

    /**
     * shareMenuEnabled adds the per-track Share context entry; shareItemEnabled keeps the Share
     * item in the options menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareItemEnabled = true;

    /**
     * Flipped on each tick of titleBlinker. A tick shows the current time when the flag is true
     * and hides it when false, then inverts the flag, so the time text blinks. showTitle stops the
     * timer and leaves the text visible.
     */
    private boolean titleVisible = false;
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()    // Used for blinking the current time.
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                if (titleVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Lower-cased type plus suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Builds the controls and the list, restores track-info and refresh state from the bundle,
     * reads the auto-play index only on a fresh launch, and then either starts a playlist load or
     * joins one already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // One manager registers and unregisters every receiver here, and its broadcasts stay
        // inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41020_activity_title);

        // The controls come from a ViewStub. NO_ID keeps the id set inside the inflated layout
        // instead of overriding it, and the stub is hidden if inflation yields no view.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached fields that updatePlayPauseButtons also looks up
        // lazily; the other buttons only need this activity as their click listener.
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that its own size does not depend on the
        // adapter's contents, so changes to the items do not force a relayout of the view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // autoPlay is true when a track info request was pending at save time. Together with
        // showingTrackInfo, it makes the playlist load below use a maximum age of 0.
        boolean autoPlay = false;

        if (savedInstanceState != null)
        {
            // Restores the fields that onSaveInstanceState wrote, under the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            autoPlay = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is shown again immediately, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras are read only on a fresh launch; after recreation the same intent would
        // otherwise play the auto-play track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is already loading or expanding, this activity waits for its broadcast
        // instead of starting a second request.
        if (!Audio41020_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The playlist load hasn't been started, so either use resources to load,
            // or load the expanded playlist file.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41020_track_types, R.array.Audio41020_track_files);
            if (playlistExpandable)
            {
                // Playlist is expandable, so set refresh action and load playlist from expanded file.
                needRefreshAction = true;

                // 86400000 ms is 24 hours. A maximum age of 0 is passed instead when the track
                // info dialog was showing or an info request was pending at save time.
                long maxAgeMillis = (showingTrackInfo || autoPlay) ? 0 : 86400000L;

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Without expansion, the list is built here from the four resource arrays with the
                // stored shuffle and repeat modes, and shown at once, with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41020/playlist_351623_214224_41020";
                expander = expander.addTracks(this, R.array.Audio41020_track_files, R.array.Audio41020_track_titles, R.array.Audio41020_track_descriptions, R.array.Audio41020_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name is the list id, so lists built here and in requestPlaylistExpand
                // carry the same id.
                expander.id = getClass().getName();
                currentPlaylist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Playlist load was initiated before we got here.
            if (savedInstanceState == null)
            {
                // On a fresh launch, the flags are computed again. After recreation, the values
                // restored from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41020_track_types, R.array.Audio41020_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio41020_PlaylistManager.isExpanding(this))
            {
                // Playlist manager is refreshing, so start progress
                // indicator. Icon will be set when menu is recreated
                startRefreshAnimation();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 selects the toolbar theme's text color as the accent.
        applyThemeColors(-1);
    }

    /**
     * Tints the controls. Play, pause, previous, next, the title and both time texts get
     * accentColor, while the shuffle and repeat indicators start with inactiveColor, which
     * updateShuffleButton and updateRepeatButton later switch per mode. A custom value of -1 takes
     * the accent from the toolbar theme, and any other value is used as it is.
     */
    private void applyThemeColors(int custom)
    {
        if (custom == -1)
        {
            // Use regular foreground color from theme.
            int res = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (res != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
            }
        }
        else
        {
            accentColor = custom;
        }

        inactiveColor = accentColor;    // Fallback in case we don't have the inactive color

        // The secondary color is derived from the same toolbar theme, with accentColor passed as
        // its fallback.
        int res = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (res != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, res), accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor)
    {
        // -1 means no background color was given. In that case only the foreground is applied,
        // where -1 again means the theme color.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together. The audio bind carries the START action and player
        // type 0, and BIND_AUTO_CREATE creates each service if it is not running.
        if (!serviceBound && !bindingInProgress)
        {
            // Create player and bind service to it.
            bindingInProgress = true;
            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null. onStop unregisters them and sets
        // them to null, so each start registers each receiver once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Make sure values are set to initial values.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are brought up to date on restart: an EXPANDED status triggers a
        // new expand request, a SAVED status triggers a load with a 24-hour maximum age, and other
        // statuses do nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio41020_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the stored list position and track index are up to date whenever
        // the screen leaves the foreground.
        savePlayerState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change follows.
        configChanging = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist if it's dynamic and not saved yet
        if (playlistExpandable && !Audio41020_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running cache pass is cancelled and dropped, and its cancelled result then makes no UI
        // change.
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Disconnect and unbind from audio service.
        if (serviceBound || bindingInProgress)
        {
            // The audio and cache services are unbound here. The receivers are unregistered too, so
            // no broadcast reaches the controls while the activity is stopped.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so setTrackTitle and updatePlaybackUi look them up again
        // after the next start.
        trackTitleText = null;
        seekBar = null;

        // Stopping the indicator also clears startProgressWhenReady, so a menu built later does
        // not restart it by itself.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // onSaveInstanceState has already stored trackInfoItem by this point, so clearing it here
        // does not lose a pending request across recreation.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        // The time blink is stopped so its timer does not keep running for a destroyed activity.
        showTitle();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called when the activity is being recreated for a configuration change, which is what
        // configChanging records.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when set; onCreate reads back null when the key is
        // absent.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog view only while the dialog is showing.
        // Otherwise no scroll value is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        // The refresh flags are saved so the refresh item and its animation come back after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an EXPAND request carrying the resource array ids, the file name and a save-after
     * flag, then turns on the refresh indicator. The manager's current list is first set to a list
     * built without tracks from this screen's path, id and modes. That happens before
     * startService, so the list is in place when the request is delivered.
     */
    private void requestPlaylistExpand()
    {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41020_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41020/playlist_351623_214224_41020";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio41020_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41020_track_files);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41020_track_titles);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41020_track_descriptions);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41020_track_types);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41020_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Update the display to reflect the current playlist.
     */
    private void refreshPlaylistView()
    {
        // The first call creates the adapter, with this activity as item-click and context-menu
        // listener; later calls hand the existing adapter the new list.
        if (null == recyclerView)
        {
            return;
        }

        if (null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                        currentPlaylist, R.layout.audio_list_row_audio41020));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll to last scroll index.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlayerState, and 0 is used when nothing was saved.
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if (currentPlaylist != null && audioService != null)
        {
            // Auto-play here starts only when the player is stopped, or paused on a different
            // list, so a track already playing is not interrupted. The index is consumed either
            // way.
            if (autoPlayTrackIndex >= 0)
            {
                boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    // If player was idle, or paused on another playlist, start playing
                    // this playlist at the indicated track.
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playFirstPending = false;
            }
            else if (playFirstPending)
            {
                // Same as start playing (above), but start at the 1st track.
                boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }


    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        // Analytics
        String eventName = getEventName();
        String labelName = getString(R.string.Audio41020_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41020");
    }


    /**
     * Play track at the specified index.
     *
     * @param position
     */
    private void playTrack(int position)
    {
        if (currentPlaylist != null)
        {
            // The selection moves first, so the list marks the chosen track even when no service
            // is available to play it.
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null)
        {
            // The item comes from the adapter; without an adapter, an item or a service, nothing
            // is played.
            currentItem = (AudioItem)adapter.getItem(position);
        }
        if (currentItem != null && audioService != null)
        {
            // Set service playlist and stop player
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;

            // Stop any previous track
            audioService.setAutoPlay(false);

            // Playback is requested through startService with the track index rather than by a
            // direct call on the bound service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleText = null;
            // When not bound, binding again with the same intent leads to onServiceConnected,
            // which refreshes the controls; when bound, they are refreshed at once.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Player preferences use their own named file, apart from getPreferences, which holds the
        // list position and track state.
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the current list, updates the indicator, stores the
     * enum name under "REPEAT_MODE" for getRepeatMode, and shows the message when it is not empty.
     * commit writes synchronously, so a getRepeatMode call right after reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the current list and on the service's list, shuffling each when the mode is
     * SHUFFLE, then updates the indicator and stores the name under "PLAYLIST_MODE". Example: with
     * SHUFFLE and the two lists matching by isSamePlaylist, only currentPlaylist is shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }
        Playlist playingPlaylist = null;
        if (audioService != null)
        {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null)
        {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If both playlists are the same, the playing one was already shuffled above.
                if (currentPlaylist == null || !playingPlaylist.isSamePlaylist(currentPlaylist))
                {
                    playingPlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads "REPEAT_MODE" from the player preferences with OFF as the default; valueOf throws if a
     * stored name is no longer a constant. The list, service and OFF fallbacks are reached only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with the key "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null)
        {
            if (currentPlaylist != null)
            {
                playlistMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row under "listIndex" so refreshPlaylistView can scroll back
     * to it, together with the list's playback-state name and current index. NO_POSITION, returned
     * for an empty list or when no row is fully visible, is stored as 0.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is shown as an action when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a refresh requested before the menu existed is
     * started now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareItemEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens and checks the submenu entries that match the stored
        // modes; any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                menuItem = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // A repeat mode outside the three cases keeps repeat_mode_off checked.
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Items that leave handled false, such as both shuffle entries, or the repeat entries when
        // there is no list, run their case and then also reach the superclass.
        switch (item.getItemId())
        {
            // Playback actions
            case R.id.goto_current_track:
            {
                // goto_current_track only answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The list position is saved before the expand request replaces the list, so
                // refreshPlaylistView can scroll back to it.
                savePlayerState();
                requestPlaylistExpand();
                String eventName = getEventName();
                String labelName = getString(R.string.Audio41020_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio41020");
                Analytics.logAction("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playlistMode, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playlistMode, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (currentPlaylist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            // While the service has a track, the share text is the now-playing title (unless it is
            // the no_track text), plus the URI when the item is remote. Otherwise it comes from
            // the selected list item through describeItem. Example: a remote track titled T at URI
            // U gives the listening_to text for T, a space, then U.
            case R.id.share:
            {
                String msg = "";

                // Get text to send to other app.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else
                {
                    // Since we are not playing, get the title of the track that is selected
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = currentPlaylist.getCurrentItem();
                        msg = describeItem(currentItem);
                    }
                }

                // An empty message falls back to the listening_to text for the name that
                // TrackNames gives for lastSelectedIndex.
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, TrackNames.getName(this, lastSelectedIndex)) ;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected, a list is loaded, and that list matches the service's
     * list by isSamePlaylist; most control updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back: group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex)
    {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(selectedIndex))
        {
            // Selected item doesn't exist
            return;
        }

        AudioItem selectedItem = currentPlaylist.getItem(selectedIndex);
        // Track info is offered only for an existing item; a null item gets the generic header
        // instead of a title.
        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);

            menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs hasPhoneRadio, so it is left out on devices whose phone
        // type is PHONE_TYPE_NONE.
        if (ringtoneMenuEnabled && hasPhoneRadio())
        {
            menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index. handled starts true, so
     * each listed group returns true even when its flag or a null check makes it do nothing.
     * Unknown groups and an index of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        int selectedIndex = item.getItemId();
        if (selectedIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled)
                {
                    // Write-settings access is checked before the storage permission. Without it,
                    // the user is first sent to the system settings screen, and onActivityResult
                    // resumes the action from there.
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(1, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(2, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(3, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;

            case 4:
                // Share
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (currentPlaylist != null)
                    {
                        AudioItem selectedItem = currentPlaylist.getItem(selectedIndex);
                        if (selectedItem != null)
                        {
                            String msg = describeItem(selectedItem);

                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, TrackNames.getName(this, lastSelectedIndex)) ;
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                    handled = true;
                }
                break;

            case 6:
                // Track Info
                if (currentPlaylist != null)
                {
                    AudioItem trackItem = currentPlaylist.getItem(selectedIndex);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // Track info does no fetching here. It records the item and shows the
                        // loading dialog, and onPrepareDialog starts the fetch for trackInfoItem.
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                handled = true;
                break;

            case 11:
                // Download the track and play it when done.
                if (currentPlaylist != null)
                {
                    AudioItem newItem = currentPlaylist.getItem(selectedIndex);
                    // Download-and-play needs a source and a non-live item. The PendingIntent
                    // built below starts AudioService with the PLAY action for this index, the
                    // list id, the manager prefix, the title and a nested PendingIntent that
                    // reloads the saved list, and it goes to the cache service together with the
                    // download request.
                    if (newItem != null && newItem.hasSource() && !newItem.type.isLiveStream())
                    {
                        PendingIntent autoPlayIntent = null;

                        // Each PendingIntent gets its own request code from IdGenerator.next(),
                        // because PendingIntents whose intents differ only in extras are otherwise
                        // matched as the same one and keep the first extras.
                        int autoPlayIndex = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = newItem.title;
                        Intent playTrackIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", selectedIndex);
                        playTrackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playTrackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        playTrackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41020_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playTrackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio41020_PlaylistManager.createLoadIntent(this, "Audio41020_playlist.json");
                        playTrackIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        autoPlayIntent = PendingIntent.getService(this, autoPlayIndex, playTrackIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same URI and
                            // auto-play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(newItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", newItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }

                            // Analytics
                            String eventName = getEventName();
                            String labelName = getString(R.string.Audio41020_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41020");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download
                if (currentPlaylist != null)
                {
                    AudioItem newItem = currentPlaylist.getItem(selectedIndex);
                    // Plain download has the same source and live-stream checks, with AUTOPLAY
                    // false when the request goes through an intent.
                    if (newItem != null && newItem.hasSource() && !newItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(newItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", newItem.uri);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (currentPlaylist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = currentPlaylist.getItem(selectedIndex);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
                // Play
                playTrack(selectedIndex);

                // Analytics
                String eventName = getEventName();
                String labelName = getString(R.string.Audio41020_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41020");

                break;

            case 15:
                // Play
                playTrack(selectedIndex);

                // Analytics
                eventName = getEventName();
                labelName = getString(R.string.Audio41020_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41020");

                break;

            case 16:
                // Pause
                if (audioService != null && currentPlaylist != null)
                {
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; any other row is ignored.
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && currentPlaylist.isCurrentIndex(selectedIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 17:
                // Stop
                if (audioService != null && currentPlaylist != null)
                {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && currentPlaylist.isCurrentIndex(selectedIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 18:
                // Reset playback position

                if (audioService != null && currentPlaylist != null)
                {
                    // Resetting the current track seeks the player to 0 and clears its stored
                    // progress. Any other track only has its stored progress cleared, which needs
                    // the bound cache service. The rows are redrawn when either happened.
                    boolean progressReset = false;
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && currentPlaylist.isCurrentIndex(selectedIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Move the current track back to the start.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(currentPlaylist.getUri(selectedIndex), 0);
                        }
                        progressReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(currentPlaylist.getUri(selectedIndex), 0);
                        progressReset = true;
                    }

                    if (progressReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:
                // Delete
                if (currentPlaylist != null)
                {
                    AudioItem selectedItem = currentPlaylist.getItem(selectedIndex);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(selectedItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Second permission step for a ringtone-type action. The type (1 to 3) and index are stored,
     * then the storage permission is checked. When it is missing, it is requested with the type as
     * request code, after a rationale dialog if the system asks for one. When it is granted, the
     * sound is set at once and the pending values are cleared.
     */
    private void setSoundWithStoragePermission(int type, int selectedIndex)
    {
        pendingPermissionType = type;
        pendingPermissionItem = selectedIndex;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

            // Storage permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested
                // once the user accepts it.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     ActivityCompat.requestPermissions(Audio41020.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingPermissionType);
                                                     break;
                                                 default:
                                                     // The Cancel button also lands here, since
                                                     // showPermissionDialog gives both buttons this
                                                     // listener.
                                                     pendingPermissionType = -1;
                                                     pendingPermissionItem = -1;
                                                     break;
                                             }
                                         }
                                     }, new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else
        {
            // Permission has already been granted

            switch (type)
            {
                // The type becomes its RingtoneManager constant: 1 ringtone, 2 notification, 3
                // alarm.
                case 1:
                    // Ringtone
                    setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Notification sound
                    setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Alarm sound
                    setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Both buttons share onOkListener, which tells them apart by its which argument; dismissing
     * with the back key goes to onCancelListener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onOkListener,
                                      final DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, onOkListener)
               .setNegativeButton(android.R.string.cancel, onOkListener)
               .setOnCancelListener(onCancelListener)
               .create()
               .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the pending type, so each case sets the matching sound for
        // pendingPermissionItem when the first result is granted. A denied or empty result sets
        // nothing, and the pending values are cleared after the switch for every request code.
        switch (requestCode)
        {
            case RESULT_PERMISSIONS_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case RESULT_PERMISSIONS_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case RESULT_PERMISSIONS_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * First permission step: shows the explanation and, on OK, opens the system write-settings
     * screen for this package with request code 50. The pending type and index are kept for
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, int selectedIndex)
    {
        pendingPermissionType = type;
        pendingPermissionItem = selectedIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                        startActivityForResult(intent, RESULT_PERMISSIONS_SYSTEM_SETTINGS);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission is granted at install time, so only newer
        // versions need the runtime check.
        boolean hasPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                        Settings.System.canWrite(this) : true;
        return hasPermission;
    }

    /**
     * Result path for live-stream info. The pending task and item are cleared on the calling
     * thread, and the dialog work is posted to the handler so it runs on the main thread. With
     * real data, the title gains the song title and the Shoutcast section lists status, listeners,
     * peak, maximum and bitrate. With null or ShoutcastInfo.empty(), only the item's title shows.
     * Artist, album and year are blank on every path here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // The info request is finished, so clear the pending task and item.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio41020.this.removeDialog(DIALOG_TRACK_INFO_LOADING);

                    String endl = System.getProperty("line.separator");

                    // The comparison with ShoutcastInfo.empty() is by reference. Example: item
                    // title "Radio" with song title "Song" gives "Radio", two line separators,
                    // then "Song"; an empty song title leaves just "Radio".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + endl + endl + shoutcastInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text and zero the offline text. The
                        // listener counts and bitrate are formatted through string resources, one
                        // per line, joined with the system line separator.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                                Audio41020.this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + endl +
                                Audio41020.this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + endl +
                                Audio41020.this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + endl +
                                Audio41020.this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio41020.this.showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the URI differs from the one last
                    // recorded as bad.
                    if (isNewInfoUrl(item.uri))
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
     * Returns true if url isn't the same as the last bad url we checked
     * @param url
     * @return
     */
    private boolean isNewInfoUrl(String url)
    {
        // A null URL counts as not new, so onPrepareDialog shows empty stream info instead of
        // fetching.
        return url != null && !url.equals(lastBadInfoUrl);
    }

    /**
     * Managed dialog ids handled here; other ids go to the superclass in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Called once per id until removeDialog discards that dialog. The info dialog inflates
     * trackInfoView and clears showingTrackInfo on OK or cancel. The loading dialog is an
     * indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio41020.this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_LOADING:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Stop loading.
                        if (trackInfoTask != null)
                        {
                            // Cancelling also clears trackInfoTask and trackInfoItem, so
                            // onSaveInstanceState no longer saves a pending request; removeDialog
                            // discards the dialog so the next request builds a fresh one.
                            trackInfoTask.cancel(true);

                            // On cancel, don't show any dialog
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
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

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Runs on every showDialog, including the re-show of managed dialogs after recreation. For
        // the info dialog it copies the trackInfo fields into the view. For the loading dialog it
        // starts the fetch, so trackInfoItem has to be set before that dialog is shown.
        super.onPrepareDialog(id, dialog);
        AudioItem item;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when showingTrackInfo is false, so callers set it before
                // calling showDialog.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView infoText;
                    View heading;
                    View line;
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    String s;
                    if (title != null)
                    {
                        s = trackInfoTitle;
                        // A null or empty title becomes the track_has_no_title text.
                        if (s == null || s.length() <= 0)
                        {
                            s = getString(R.string.track_has_no_title);
                        }
                        title.setText(s);
                    }

                    // The artist, album, year, Shoutcast and description sections each have a
                    // heading, a line and a text view. All three are set to GONE when the string
                    // is null or empty and made visible otherwise, so blank sections take no
                    // space.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null)
                        {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null)
                        {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null)
                        {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null)
                        {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null)
                        {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after this preparation has returned
                            // and the view has taken the new text; it is applied only when a
                            // description is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_LOADING:
                // trackInfoItem was set by the context menu or restored from the bundle.
                item = trackInfoItem;
                if (item == null)
                {
                    // Without an item, there is nothing to check: the loading dialog goes and a toast
                    // says the track info could not be had.
                    if (handler != null)
                    {
                        handler.post(new Audio41020_TrackInfoFailureRunnable(this));
                    }
                    Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                // For a live stream, a URL not recorded as bad starts a MetadataTask on it, and
                // one recorded as bad shows empty stream info at once.
                if (item.type.isLiveStream())
                {
                    if (isNewInfoUrl(item.uri))
                    {
                        // Get Shoutcast 7.html info.
                        trackInfoItem = item;
                        Audio41020_TrackLoadListener callback = new Audio41020_TrackLoadListener(this, item);
                        MetadataTask downloader = new MetadataTask(callback);
                        // Stored so the loading dialog's cancel listener and onDestroy can cancel
                        // the running task.
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // This url was checked recently, so use an empty result.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Get track info
                    trackInfoItem = item;

                    Audio41020_TrackMetadataListener callback = new Audio41020_TrackMetadataListener(this, item);
                    // Assets are read through an AssetFileDescriptor, with the list's folder
                    // prefixed when set; other items go to FileInfoLoader by URI. Example: folder
                    // "f" and URI "a.mp3" open the asset "f/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask metadataTask = new AssetInfoTask(callback);
                        trackInfoTask = metadataTask;
                        try
                        {
                            String sourcePath = item.uri;
                            String folderName = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folderName != null && !"".equals(folderName))
                            {
                                sourcePath = folderName + "/" + item.uri;
                            }
                            // openFd throws IOException for a missing or compressed asset. The
                            // catch below then shows the track's own title and description.
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(sourcePath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // On failure, show the track's own title and description
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                // Posting makes the fallback, which removes the loading dialog,
                                // run after this preparation returns.
                                handler.post(new Audio41020_TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoLoader fileInfoTask = new FileInfoLoader(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Only the write-settings screen's code is handled here. The permission is checked again with
     * canWriteSettings instead of relying on resultCode. When it was granted and an action is
     * pending, the storage permission step follows; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        switch (requestCode)
        {
            case RESULT_PERMISSIONS_SYSTEM_SETTINGS:
                if (canWriteSettings())
                {
                    // Write system settings permission was granted, so continue action.
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    {
                        setSoundWithStoragePermission(pendingPermissionType, pendingPermissionItem);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Returns true if we have phone radio, else false (for WiFi only devices).
     * @return
     */
    private boolean hasPhoneRadio()
    {
        // A device counts as having a phone when TelephonyManager is unavailable; otherwise any
        // phone type other than PHONE_TYPE_NONE counts.
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid with an
     * item, the item is not a live stream and, for ringtones, the device has a phone radio.
     * SetRingtoneService then receives the item, the list folder and the RingtoneManager type.
     * Each failed check shows its own toast.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (currentPlaylist != null)
            {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index))
                {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound uses; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds share text for one item: the title, followed by any of artist, album and year in
     * parentheses, comma-joined in that order, plus a space and the URI for remote items. Without
     * a title, the URI alone is used. Example: title "Song", no artist, album "Disc", year "2001"
     * gives "Song (Disc, 2001)". The result is wrapped in the listening_to text, even for a null
     * item.
     */
    private String describeItem(AudioItem item)
    {
        String desc = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                desc = title;

                if (item.isRemote())
                {
                    if (desc.length() > 0)
                    {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
            else
            {
                // If we don't have a title, show the URL if there is one.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    desc = item.uri;
                }
            }
        }

        // If item is null, the message is to the effect of "Listening to nothing".
        desc = getString(R.string.listening_to, desc);

        return desc;
    }


    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            // Play pushes currentPlaylist to the service and starts it at the list's current
            // index, or at 0 when there is no list.
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String labelName = getString(R.string.Audio41020_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41020");
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            // Previous and next go to the service only when it plays this list. Otherwise they
            // move the selection in currentPlaylist and redraw the rows without playing anything.
            if (isPlayingCurrentPlaylist())
            {
                // Playing current playlist, so change track.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null)
            {
                // Not playing current playlist, so just change selected track manually.
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // No current playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                // Playing current playlist, so change track.
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null)
            {
                // Not playing current playlist, so just change selected track manually.
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // No current playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Change repeat mode and save
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later; that flag is also
     * saved across recreation.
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
     * Collapses the action view when the item exists and clears the deferred flag in both cases.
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
     * Polls the service every 1000 ms while it plays. Each run moves the seek bar and the current
     * time, then reposts itself on the seek bar only if the service is still playing, so the chain
     * ends on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Rebuilds the controls from the service. When this list is in the service, the seek bar is
     * enabled, its maximum is set to the duration, the position and both times are shown, the
     * title is refreshed when missing or no_track, the progress chain starts while playing, and a
     * seek listener is installed. Otherwise every control is reset to idle with the no_track
     * title.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Refresh track title in case it was cleared.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int curPos = audioService.getPosition();
                    // -1 from getPosition or getDuration is shown as 0:00.
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormat.format(curPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1)
                    {
                        setTotalTimeText(TimeFormat.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Start updating the progress bar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // User drags seek the player only when this list is in the service, while the time
                // text follows the thumb either way; fromUser filters out programmatic progress
                // changes.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitle();

                // Refresh list display, since no playlist playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file.
     *
     * @param maxAgeMillis
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Callers pass 0 after a saved track-info dialog or request, and 86400000 ms otherwise.
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.action.LOAD", null, this, Audio41020_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41020_playlist.json");
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Saves the playlist to a file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41020.PlaylistManager.action.SAVE", null, this, Audio41020_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41020_playlist.json");
        // The list is handed to the manager through its static current playlist before the SAVE
        // request is started.
        Audio41020_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Hands the new playlist to the service, keeping the current track selected when the
     * service is playing a matching list.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new list. When the service's list exists, is not
        // equal to currentPlaylist and is not the same list as newPlaylist, the service keeps its
        // list and the method returns early.
        if (audioService != null && newPlaylist != null)
        {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null)
            {
                Playlist.checkState();
                // equals is checked against currentPlaylist, which both receiver callers have
                // already set to newPlaylist.
                if (!playingPlaylist.equals(currentPlaylist))
                {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist))
                    {
                        // Neither is an extension of the other, so leave the service playlist alone.
                        return;
                    }

                    // Adjust the new playlist to keep the selected index.
                    int trackIndex = playingPlaylist.getCurrentIndex();
                    // The service's index is kept only when its item is the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. Example: the service list's index 4 does not hold the
                    // current item X, and X sits at 2 in the new list, so 2 is selected. No match
                    // leaves -1 and the selection unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem curTrack = audioService.getCurrentItem();
                        if (curTrack != null)
                        {
                            trackIndex = newPlaylist.indexOf(curTrack);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(curTrack.uri);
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
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns true if the cached file at the given path exists.
     */
    private boolean cachedFileExists(String localPath)
    {
        // False without a cache service or with a null or empty path; otherwise the cache service
        // resolves the path and the file is checked on disk.
        return audioCacheService != null && localPath != null && localPath.length() > 0 &&
               new File(audioCacheService.getPath(localPath)).exists();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing counts only for this screen's list, so another list playing still shows the play
        // button here. When both buttons exist, exactly one is visible.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            if (playing)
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
     * SHUFFLE only changes the tint to accentColor and keeps the current icon; SEQUENTIAL and any
     * other mode reset the shuffle icon with inactiveColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon, and the other modes get the plain repeat icon. OFF and
     * unknown modes are tinted inactiveColor, while ONE_TRACK and ALL_TRACKS end up tinted
     * accentColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null or empty text is ignored. One Toast is reused with its text replaced, so repeated
     * taps update one message instead of creating a new Toast each time.
     */
    private void showToast(String s)
    {
        if (s == null || s.length() <= 0)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(Audio41020.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(s);
            toast.show();
        }
    }

    private void setTotalTimeText(String s)
    {
        // The view lookup is lazy and cached; when the view is missing, the call does nothing.
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(s);
        }
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(s);
        }
    }

    private void setTrackTitle(String s)
    {
        // statusText is updated before the view lookup, so the saved text stays right even when
        // the title view is missing.
        statusText = s;
        if (trackTitleText == null)
        {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
        {
            trackTitleText.setText(s);
        }
    }

    private void showTitle()
    {
        // Needs both the blinker and the time view; while currentTimeText is still null, the
        // blinker is not stopped.
        if (titleBlinker != null && currentTimeText != null)
        {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
