/*
 * Drives one audio playlist screen. It builds or loads the playlist, binds to AudioService for
 * playback and to AudioCacheService for per-track cache records, and mirrors their local
 * broadcasts into a RecyclerView list, a title label, a time label, a seek bar and play/pause/stop
 * buttons. Loading, expanding and saving the playlist go to Radio62091_PlaylistManager as
 * startService intents. The results come back as broadcasts that swap in the new playlist and,
 * when the service has none or holds the same one, hand it to the service. Services are bound and
 * receivers registered in onStart, and both are released in onStop, so broadcast-driven UI updates
 * only happen between those calls. Menus and buttons become service intents, sound-setting
 * requests gated by two permission steps, or a track-info flow that loads metadata in a background
 * task and then swaps progress dialog 3 for info dialog 2.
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
 * Activity that owns the playlist, both service connections and all playback controls. It also
 * acts as the adapter's click and context-menu listener, which is why refreshAdapter passes this
 * three times when it builds the PlaylistAdapter.
 */
public class Radio62091 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean		firstLaunch		= true;
    /**
     * Static, so one helper is shared by every instance of this activity in the process;
     * isActivityEnabled asks it whether this screen is enabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper	= new AndromoActivity.ActivityHelper();

    /**
     * Last background color passed to applyColors(int, int); it is set only when that argument is
     * not -1, and it is then painted onto the music_controls layout.
     */
    private int toolbarBackground;


    @Override
    protected final boolean isActivityEnabled()
    {
        // Delegates the enabled check to the shared helper, passing this activity and the fixed
        // key "none".
        return activityHelper.isEnabled(this, "none");
    }


    @Override
    public final String[] getActivityClasses()
    {
        // Reads the list of activity class names from the array resource each time it is called.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Radio62091_activity_title);
    }


    @Override
    protected final void setContentLayout()
    {
        // Inflates audio_main. onCreate then looks up music_controls, recycler and the control
        // buttons, so those ids must be present in this layout or in the controls it inflates;
        // recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }


    /**
     * Overridden with an empty body, so leaving the screen through the Home key runs no code of
     * this class.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }


    // Track Info
    TrackInfoTask	infoTask;


    /**
     * Title text for the track-info dialog. showTrackInfo sets it, onSaveInstanceState and
     * onCreate carry it across recreation under TrackInfoTitle, and onPrepareDialog shows
     * track_has_no_title in its place when it is null or empty.
     */
    String			trackInfoTitle;




    // Receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Turns AudioService local broadcasts into UI changes. onStart registers it and onStop
     * unregisters it, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so state, position or errors from another playlist never change these controls.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String      state     = intent
					.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

                // The sender must supply a valid PlaybackState name, because Enum.valueOf throws
                // on a null or unknown name and the exception would escape onReceive.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // While preparing, the pause button is shown ahead of actual playback,
                    // blinking stops, and progress is reset to 0:00 so the previous track's time
                    // does not linger.
                    case Preparing:
                        if (Radio62091.this.audioService != null) {
                            setTitleText(Radio62091.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop sets the field to null.
                    // The title is blanked only when it holds something other than no_track, so
                    // the no_track placeholder survives a stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    // updateNowPlaying refreshes the time label and buttons and, while playing,
                    // starts the one-second progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, the time label blinks: each blinkHelper tick toggles its
                    // visibility until stopBlinking runs on the next Preparing, Stopped or Playing
                    // state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Force an update of the playlist
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows, so rows that depend on the service's state
                // are rebuilt from the current playlist.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Both branches read SEEK_POSITION with a default of 0 and format it with TimeFormat.
            // Only the seek bar update depends on the bar being known, and the field is null after
            // onStop until a Stopped broadcast looks it up again.
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {

                if (seekBar != null)
                {
                    int newPosition   = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormat.format(newPosition));
                }
                else
                {
                    int newPosition   = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(newPosition));
                }

                return;
            }

            // Title rules: null or empty text becomes no_track. Otherwise, if the service is
            // stopped and the current status is neither null nor no_track, the title is blanked
            // instead of showing the new text.
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTitle = intent
                        .getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Example: an empty NOW_PLAYING_TEXT extra shows the no_track string regardless of
                // the service state, because this check comes first.
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle    = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                newTitle = "";
                            }
                        }
                    }
                }
                setTitleText(newTitle);
                return;
            }

            // A track change needs no work here; the title and time follow from the state and text
            // broadcasts.
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // The error message replaces the title; a broadcast without an ERROR_MESSAGE extra
            // leaves the title unchanged.
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action))
            {
                String newTitle = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (newTitle != null)
                {
                    setTitleText(newTitle);
                }
            }
        }
    }

    /**
     * Handles results from Radio62091_PlaylistManager. A loaded or expanded playlist replaces this
     * activity's copy, a failed load falls back to expanding from resources, and an expand error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String  action  = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If the service has no playlist or is playing this one,
                // it gets the new playlist after loading.
                boolean replaceService  = false;
                // The hand-over decision is made before the playlist field is replaced, so
                // isSamePlaylist compares the service's list with the old playlist rather than the
                // newly loaded one.
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        replaceService  = true;
                    }
                    else if (audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        replaceService  = true;
                    }
                }
                // The current repeat and shuffle modes are captured first and copied onto the new
                // playlist; getRepeatMode returns OFF and getPlaybackMode returns SEQUENTIAL.
                Playlist.RepeatMode repeatMode  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode  = getPlaybackMode();

                // Replace the playlist
                Playlist            newPlaylist = Radio62091_PlaylistManager.getCurrentPlaylist();
                // When the manager has no current playlist, nothing is replaced, saved or handed
                // to the service.
                if (newPlaylist != null)
                {
                    playlist  = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode   = shuffleMode;
                    // mergePlaylist may already hand the playlist to the service, carrying over
                    // the service's current track index and playback state when the service holds
                    // the same content.
                    mergePlaylist(playlist);

                    // Refresh the RecyclerView
                    refreshAdapter();

                    // Save the playlist
                    savePlaylist();

                    // Set only when the service had no playlist or held the previous version of
                    // this one, so another screen's playlist in the service is not displaced by a
                    // background load.
                    if (replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType     = 3;
                    }

                    updateNowPlaying();

                    // Start blinking if the playlist is paused
                    if (audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkHelper != null)
                                {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved playlist could not be loaded, a fresh expansion is requested from
                // the resource arrays, which also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If the service has no playlist or is playing this one,
                // it gets the new playlist after expanding.
                boolean replaceService  = false;
                // Same replacement as for PLAYLIST_LOADED, but without a savePlaylist call,
                // because expandPlaylist already asks the manager to save after expanding.
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        replaceService  = true;
                    }
                    else if (audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        replaceService  = true;
                    }
                }
                Playlist.RepeatMode repeatMode  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode  = getPlaybackMode();

                // Replace the playlist
                Playlist            newPlaylist = Radio62091_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist  = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode   = shuffleMode;
                    mergePlaylist(playlist);

                    // Refresh the RecyclerView
                    refreshAdapter();

                    if (replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType     = 3;
                    }
                }

                // The refresh animation started by expandPlaylist is stopped whether or not the
                // manager produced a playlist.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a PlaylistStatus name, because valueOf throws
                // otherwise. Only ERROR_EXPANDING needs action, stopping the animation that
                // expandPlaylist started; save and load errors change nothing on screen.
                String  status  = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus pstatus  = PlaylistStatus.valueOf(status);
                    switch (pstatus)
                    {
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

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
     * branches leave the UI unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String  action  = intent.getAction();

            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the file system and
     * with what the service is playing, then redraws the list if any record changed. It reads
     * radio.playlist, radio.cacheService and radio.audioService, so radio must be assigned before
     * execute is called.
     */
    final class CacheSyncTask extends AsyncTask<Object,Integer,Boolean>
    {
        /**
         * Activity whose playlist and services are scanned; doInBackground dereferences it at
         * once, so a null value fails the task with an exception.
         */
        Radio62091 radio;

        @Override
        protected final Boolean   doInBackground(Object... data)
        {
            boolean updated = false;
            // Nothing is checked until both the playlist and the cache service exist; the result
            // is then false and the list is not redrawn.
            if ((radio.playlist != null) && (radio.cacheService != null))
            {
                // When caching is disabled, fileExists stays false in the checks below, so every
                // record flagged as downloaded is cleared as if its file were gone.
                boolean allowSave = CacheSettings.isCacheEnabled();
                boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null)
                {
                    // nowPlaying stays AudioItem.empty() unless the service holds this playlist,
                    // so isSameAs can only match an item inside the list the service is actually
                    // playing.
                    boolean playingList = (radio.playlist.isSamePlaylist(radio.audioService.getPlaylist()));
                    AudioItem nowPlaying = AudioItem.empty();
                    if (playingList)
                    {
                        nowPlaying  = radio.audioService.getCurrentItem();
                    }

                    int end = radio.playlist.size();
                    for (int idx = 0; idx < end; ++idx)
                    {
                        // onStop calls cancel(true), and this check ends the scan between items; a
                        // record being changed when the cancel arrives is still finished.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item  = radio.playlist.getItem(idx);
                        if (item != null)
                        {
                            String audioUrl     = item.uri;
                            boolean isNowPlaying= item.isSameAs(nowPlaying);
                            // Items whose URL has no ready cache record skip the file and state
                            // checks but can still have their now-playing state written below.
                            if (radio.cacheService.isReady(audioUrl))
                            {
                                CacheItem   cacheItem   = radio.cacheService.getItem(audioUrl);

                                // Check if the saved file exists
                                if (cacheItem.downloaded)
                                {
                                    // Example: downloaded is true, caching is on and fileName
                                    // names a file that has been deleted; exists() returns false,
                                    // so the record is marked not downloaded and updated becomes
                                    // true.
                                    boolean fileExists      = false;
                                    if (allowSave)
                                    {
                                        if ((radio.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                        {
                                            fileExists  = new File(radio.cacheService.getPath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        radio.cacheService.setDownloaded(audioUrl, false);
                                        updated = true;
                                    }
                                }

                                // Check if a cached file was deleted (regardless of the save flag)
                                else
                                {
                                    // A record in DOWNLOADED state without the downloaded flag is
                                    // resolved either way: the flag is set when the file is
                                    // present, otherwise the state drops to NONE. Both outcomes
                                    // count as an update.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists      = false;
                                        if (allowSave)
                                        {
                                            if ((radio.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            {
                                                fileExists  = new File(radio.cacheService.getPath(cacheItem.fileName)).exists();
                                            }
                                        }
                                        if (fileExists)
                                        {
                                            radio.cacheService.setDownloaded(audioUrl, true);
                                        }
                                        else
                                        {
                                            radio.cacheService.setStatus(
                                                    audioUrl, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState status     = cacheItem.state;

                                // Request the download of a queued item
                                if (allowQueue && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // Queued items are requested only when auto-download is
                                    // enabled, the item is remote and it is not a live stream;
                                    // live streams stay queued.
                                    if (item.isRemote())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            radio.cacheService.requestDownload(item.uri);
                                        }
                                    }
                                }

                                // Check if we have a stale item playing/streaming
                                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING record for an item the service is not
                                    // playing from this list is stale and is reset to STOPPED.
                                    if (!playingList || !isNowPlaying)
                                    {
                                        radio.cacheService.setStatus(
                                                audioUrl, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Now update the now playing item
                            if (playingList && isNowPlaying)
                            {
                                // The now-playing item's record is rewritten on every pass:
                                // STREAMING or PLAYING while the service plays, PAUSED while
                                // paused. A stopped service leaves the record as the checks above
                                // set it.
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.cacheService.setStatus(audioUrl,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.cacheService.setStatus(audioUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.cacheService.setStatus(audioUrl,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                }
                else
                {
                    // Without a connected audio service only the file checks run; queue requests
                    // and playback states are left untouched because no item can be identified as
                    // playing.
                    int end = radio.playlist.size();
                    for (int idx = 0; idx < end; ++idx)
                    {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item  = radio.playlist.getItem(idx);
                        if (item != null)
                        {
                            String audioUrl     = item.uri;
                            if (radio.cacheService.isReady(audioUrl))
                            {
                                CacheItem   cacheItem   = radio.cacheService.getItem(audioUrl);

                                // Check if the saved file exists
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists      = false;
                                    if (allowSave)
                                    {
                                        if ((radio.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                        {
                                            fileExists  = new File(radio.cacheService.getPath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        radio.cacheService.setDownloaded(audioUrl, false);
                                        updated = true;
                                    }
                                }

                                // Check if a cached file was deleted (regardless of the save flag)
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists      = false;
                                        if (allowSave)
                                        {
                                            if ((radio.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            {
                                                fileExists  = new File(radio.cacheService.getPath(cacheItem.fileName)).exists();
                                            }
                                        }
                                        if (fileExists)
                                        {
                                            radio.cacheService.setDownloaded(audioUrl, true);
                                        }
                                        else
                                        {
                                            radio.cacheService.setStatus(
                                                    audioUrl, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void  onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // Skipped after cancellation. Otherwise any change triggers a full
            // notifyDataSetChanged on the activity's list, which runs on the main thread as
            // onPostExecute does.
            if (!isCancelled())
            {
                if (updated)
                {
                    if (radio.recyclerView != null)
                    {
                        final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // UI Handlers
    private final Handler	uiHandler	= new Handler();




    // Service connections
    private ServiceConnection audioConnection	= new ServiceConnection()
    {
        // Runs after bindService from onStart or playTrack. It stores the service, refreshes
        // title, time and buttons, resumes blinking for a paused playlist, then reconciles the two
        // playlists and fires any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className,
					     IBinder binder)
        {
            // The binder must be a ServiceBinder; the checks below tolerate serviceRef.get()
            // returning null, in which case only the bound flag and the UI refresh take effect.
            audioService	= (AudioService) ((ServiceBinder) binder)
					.serviceRef.get();
            serviceBound	= true;

            // Update the UI with the currently playing track (if any)
            updateNowPlaying();

            if (audioService != null)
            {
                if (isPlayingPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            // Replace the service's playlist if needed
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist    servicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist with the same content wins, so this activity
                    // shares the service's instance and its current index. An empty or missing one
                    // is replaced by ours. A different non-empty playlist is left in the service
                    // unchanged.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                    	// Check if current and new playlist have same content
                        if (playlist.isSamePlaylist(servicePlaylist))
			{

			    // Same content - use the service's playlist
                            playlist		= servicePlaylist;

                            // Auto-play in the service is turned off, so playback here starts only
                            // through playTrack or the buttons.
                            audioService.playerType	= 3;
                            audioService.setAutoPlay(false);

                            // The adapter may still be null when the playlist has not been shown
                            // yet; refreshAdapter will then build it from the shared playlist.
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else
                    {
                        // Service has no current playlist - use ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType	= 3;
                        audioService.setAutoPlay(false);
                    }

                    // Auto-play from the launching intent's AutoPlayTrack index takes priority,
                    // and either request is consumed so a later reconnect does not replay it.
                    // Example: AutoPlayTrack 4 plays index 4, then autoPlayIndex goes back to -1.
                    // With no playlist yet, refreshAdapter performs the auto-play instead.
                    if (autoPlayIndex >= 0)
                    {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending	= false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending	= false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The framework calls this only when the service process dies unexpectedly, not after
            // unbindService; the audioService reference is kept until onDestroy.
            serviceBound	= false;
        }
    };
    /**
     * Connection to AudioCacheService, bound in the same onStart step as the audio service and
     * unbound with it in onStop.
     */
    private ServiceConnection cacheConnection	= new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
					     IBinder binder)
        {
            cacheService	= (AudioCacheService) ((ServiceBinder) binder)
					.serviceRef.get();
            cacheBound		= true;
            if (cacheService != null)
            {
                // selectFile runs before loadAndMerge, and both file names are fixed for this
                // screen.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Radio62091_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // dataLoader is cleared along with the flag, but cacheService stays assigned, so a
            // null check on cacheService alone does not show whether the connection is still
            // alive.
            cacheBound		= false;
            dataLoader		= null;
        }
    };

    // Configuration Variables
    private int		primaryColor		= 0xDfffffff;
    /**
     * Both colors start at the same default and are recomputed from the toolbar theme by
     * applyColors(-1) at the end of onCreate.
     */
    private int		secondaryColor		= 0xDfffffff;

    // Service
    private boolean	serviceBound		= false;
    /**
     * Set when bindService is called so onStart does not bind a second time. onStop unbinds when
     * either flag is set, which covers a bind that has not connected yet.
     */
    private boolean	bindingInProgress	= false;

    // Data
    private Playlist playlist;
    private TrackInfoTask dataLoader;
    /**
     * Obtained from the binder in onServiceConnected and cleared only in onDestroy, so it can stay
     * set while the activity is stopped and unbound.
     */
    private AudioService	audioService;
    /**
     * Local broadcasts from this manager reach only receivers in this process; onStart uses it to
     * register all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver	audioReceiver;
    private AudioCacheService	cacheService;
    private boolean		cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask	cacheTask;

    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved row in refreshAdapter and to read the first fully visible row
     * in savePosition.
     */
    protected LinearLayoutManager layoutManager;

    // UI State
    private SeekBar		seekBar;
    private TextView	timeCurrentView;
    /**
     * Cached view lookups. onStop and playTrack set trackTitleView to null, so the next
     * setTitleText finds the view again and updateNowPlaying knows to refill the title.
     */
    private TextView	trackTitleView;
    private ImageButton	playButton;
    private ImageButton	pauseButton;
    private ImageButton	stopButton;

    // Context Menu
    private boolean	ringtoneEnabled		= false;
    /**
     * Together with ringtoneEnabled above, these flags decide which items onCreateItemContextMenu
     * adds and which groups onContextItemSelected acts on; as initialised, share is the only one
     * of these four actions enabled.
     */
    private boolean	notificationEnabled	= false;
    private boolean	alarmEnabled		= false;
    private boolean	shareEnabled		= true;

    // Shortcuts
    private boolean	shareMenuVisible		= true;

    // Blinking
    private boolean	titleBlinkVisible	= false;

    /**
     * Each timer tick shows or hides the time label and flips titleBlinkVisible, so the label
     * alternates while paused. stopBlinking stops the timer and forces the label visible so it is
     * never left hidden.
     */
    private BlinkTimer	blinkHelper		= new BlinkTimer(
    new Runnable()
            {
                @Override
                public final void run()
                {
                    // Ticks do nothing until the time label has been looked up. Because
                    // titleBlinkVisible starts false, the first tick hides the label.
                    if (timeCurrentView != null)
                    {
                        if (titleBlinkVisible)
                        {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkVisible	=
                                !titleBlinkVisible;
                    }
                }
            });

    /**
     * Self-rescheduling one-second tick: it copies the service position to the seek bar and time
     * label, and posts itself again only while the service is playing, so a pause or stop ends the
     * loop on the next tick.
     */
    private Runnable	progressUpdater	=
    new Runnable() {
        @Override
        public final void run()
        {
            if (audioService!= null)
            {
                if (seekBar != null)
                {
                    int	position	= audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00, and the
                    // seek bar is given the same value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int	position	= audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // General properties
    private PlayerType	streamType	= PlayerType.STREAM;

    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int	rotation	= -1;

    /**
     * Passed to TrackNames.getName for share text when no better description exists; this class
     * never changes it from -1.
     */
    int	currentTrackIndex	= -1;

    // Playlist state
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. Whichever of onServiceConnected or
     * refreshAdapter first has both a playlist and a service consumes it.
     */
    private int autoPlayIndex	= -1;


    /**
     * Builds the controls, restores dialog and title state, reads the auto-play request, then does
     * one of three things: waits for a manager operation already running, requests the saved
     * playlist, or builds one directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	// The broadcast manager must exist before onStart registers receivers with it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Radio62091_activity_title);

        // Initialize playback controls view
        ViewStub    controlStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is filled with radio_controls; setInflatedId(-1) keeps the id the inflated root
        // already has. Without the stub no controls are inflated and the button lookups below
        // return null.
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(-1);
            View    controls    = controlStub.inflate();
            if (controls == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached yet and gets this activity as listener, so
        // onClick can dispatch on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }


        // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
        // notifyDataSetChanged does not trigger a relayout of the parent.
        recyclerView    = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);         // We have a fixed RecyclerView size
        layoutManager   = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a metadata lookup was interrupted by recreation; it then forces a load
        // without age limit below.
        boolean gettingInfo= false;

        // Restores the track-info dialog fields, the status title and the refresh flags. The keys
        // must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo        = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html holds the URL of the last failed metadata lookup, so
            // hasNewTrackInfo can skip that URL after recreation.
            lastBadPageHtml         = savedInstanceState.getString("LastBad7Html");
            pendingItem             = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingInfo         = true;
            }
            trackInfoTitle          = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum          = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist         = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear           = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast      = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription    = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY        = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText              = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            startProgressPending    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction       = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable      = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Review the intent that invoked the activity to see if we need to
        // automatically play a specific song
        autoPlayPending	= false;
        Intent  intent  = getIntent();
        // Only a fresh launch reads AutoPlayTrack; after recreation autoPlayIndex keeps its -1
        // default so the request is not repeated.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex   = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The playlist manager loads the playlist
        if (Radio62091_PlaylistManager.isLoadingOrExpanding(this))
        {
            // A manager operation is already running, for example after rotation, so the playlist
            // will arrive by broadcast. Only the refresh flags are set here, and only on a fresh
            // start, since recreation already restored them.
            if (savedInstanceState == null)
            {
                // Chained assignment: the refresh menu item is needed exactly when the playlist is
                // expandable.
                needRefreshAction           = playlistExpandable    = Playlist.isExpandable(this, R.array.Radio62091_track_types, R.array.Radio62091_track_files);
            }

            // Only an expansion shows the refresh animation; a plain load runs without it.
            boolean isExpanding = Radio62091_PlaylistManager.isExpanding(this);
            if (isExpanding)
            {
                startRefreshAnimation();
            }
        }

        // Load or build the playlist at launch
        else
        {
            // No manager operation is running, so the expandable check decides whether to load a
            // saved playlist or build one in place.
            playlistExpandable	    = Playlist.isExpandable(this, R.array.Radio62091_track_types, R.array.Radio62091_track_files);
            if (playlistExpandable)
            {
                needRefreshAction   = true;
                // Requests the saved playlist with a maximum age of 86,400,000 ms (24 hours), or 0
                // when the track-info dialog is showing or being fetched. The result arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist((!showingTrackInfo && !gettingInfo ? 86400000L : 0L));
            }
            else
            {
                // Expand with defaults
                Playlist.PlaylistExpander    expander    = new Playlist.PlaylistExpander(this);
                // Builds the playlist synchronously from the four parallel resource arrays, with
                // the same path, modes and class-name id as expandPlaylist uses.
                expander.path = "Radio62091/radio_playlist_351623_214224_62091";
                // addTracks returns the expander that is used from here on, so its result replaces
                // the local reference.
                expander    = expander.addTracks(this, R.array.Radio62091_track_files, R.array.Radio62091_track_titles, 
                    R.array.Radio62091_track_descriptions, R.array.Radio62091_track_types);
                expander.loadMode     = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode  = getPlaybackMode();
                expander.repeatMode     = Playlist.RepeatMode.OFF;
                expander.id  = getClass().getName();
                playlist        = expander.build();

                // The service is not connected yet, since binding starts in onStart, so
                // refreshAdapter only sets up the list and onServiceConnected performs any
                // auto-play.
                refreshAdapter();
            }
        }

        // Control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is placed into contentAdLayout, which must be a LinearLayout for the cast to
        // succeed.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation keeps its -1 default.
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyColors take the title color from the toolbar theme.
        applyColors(-1);
    }

    // Theme handling
    @Override
    protected final void applyColors(final int idBackground, final int idTitlebar)
    {
	    // A background of -1 leaves the controls' background alone; any other value is stored and
	    // painted onto music_controls. The title color is then handled by the one-argument
	    // overload either way.
	    if (idBackground != -1)
        {
            toolbarBackground    = idBackground;
		    // music_controls must be a LinearLayout here, or the cast throws ClassCastException.
		    LinearLayout musicLayout    = (LinearLayout)findViewById(R.id.music_controls);
		    if (musicLayout != null)
            {
                final int backgroundColor   = toolbarBackground;
                musicLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyColors(idTitlebar);
    }

    // -1 takes the colors from the toolbar theme
    private void applyColors(final int idTitlebar)
    {
        // With -1 the primary color comes from the toolbar theme's text color; when the theme
        // attribute is missing (0), the previous primaryColor is kept.
        if (idTitlebar == -1)
        {
            final int   theme           = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                primaryColor    = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            primaryColor    = idTitlebar;
        }

        // The secondary color starts equal to the primary and is derived from it only when a
        // toolbar theme exists.
        secondaryColor      = primaryColor;
        final int theme			= ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            final Context backgroundColor	= ThemeUtils.getThemedContext(this, theme);
            secondaryColor  = ThemeUtils.getSecondaryColor(backgroundColor, primaryColor);
        }

		final ImageView playIcon	= (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
		    // SRC_IN keeps each icon's shape and replaces its pixels' color with primaryColor.
		    playIcon.setColorFilter(primaryColor,
							    PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
		    pauseIcon.setColorFilter(primaryColor,
							     PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView	= (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
		    trackTitleView.setTextColor(primaryColor);
		}
		final TextView timeCurrentView	= (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
		    timeCurrentView.setTextColor(primaryColor);
		}
		final ImageView stopIcon	= (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
		    stopIcon.setColorFilter(primaryColor,
							    PorterDuff.Mode.SRC_IN);
		}
    }

    /**
     * Returns "radio_event": the lowercased type name followed by "_event".
     */
    private static String eventPrefix()
    {
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected final String getActivityType()
    {
        // Type name used as the category in the Analytics calls throughout this class.
        return "Radio";
    }


    /**
     * Binds both services and registers the three local receivers; each step is guarded, so
     * repeated onStart calls without an onStop do not bind or register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Start the audio service
        streamType	= PodcastPreferences.getPlayerType(this);
        // Both services are bound in the same step and share the bound flags, so onStop unbinds
        // them together.
        if (!serviceBound && !bindingInProgress)
        {
            bindingInProgress	= true;
            // The START action and PLAYER_TYPE extra travel in the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent	= new Intent(
                    "com.dalvitix.dev16.greekaudiobible.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(
                    "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioReceiver == null)
        {
            IntentFilter    intentFilter    = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver	= new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register for ringtone events
        if (ringtoneReceiver == null)
        {
            IntentFilter    intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist events
        if (playlistReceiver == null)
        {
            IntentFilter    intentFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Takes effect only when audioService is still set from an earlier connection, as on a
        // restart; before the first connection it returns at once.
        updateNowPlaying();
    }

    /**
     * Runs when returning from the stopped state. For an expandable playlist it refreshes ads and
     * re-syncs from the manager's last status: EXPANDED triggers a new expansion, SAVED a load
     * limited to 24 hours, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus  status  = Radio62091_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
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
    protected void onPause()
    {
        // The list row and playback state are saved on every pause, so they survive even if the
        // process is killed while stopped.
        super.onPause();

        // Persist our current playlist position
        savePosition();

        // Reset on every pause; set again only when a configuration change hands over a retained
        // instance.
        retainingInstance	= false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Order: save the playlist, cancel the cache task, unbind the services, unregister the
     * receivers, drop cached views, stop the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // No save is started while the manager is already saving or expanding; an expansion
            // saves by itself.
            if (!Radio62091_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            // cancel(true) may interrupt the background thread, and doInBackground stops at its
            // next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect the audio service, also while the bind is still pending
        if (serviceBound || bindingInProgress)
        {
            // Both connections are unbound together because onStart binds them in one step under
            // the same flags.
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound	= false;
            bindingInProgress	= false;
        }

        // Disconnect audio service receiver
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver	= null;
        }

        // Disconnect ringtone receiver
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Disconnect playlist receiver
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later calls look them up again; seekBar is then found only
        // by a Stopped broadcast.
        trackTitleView		= null;
        seekBar			= null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata task and drops the pending item and the service reference before the
     * base class destroys the activity; stopBlinking only needs the timer and the time label.
     */
    @Override
    protected void onDestroy()
    {
        // Clean up any outstanding track info task
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask    = null;
        }
        pendingItem        = null;

        audioService = null;
        stopBlinking();

        super.onDestroy();
    }

    private boolean	retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change retained an instance; onPause clears the flag again.
        retainingInstance	= true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores; each key here must match the one read there. The
     * dialog's scroll offset is taken from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is Parcelable; finding it on restore tells onCreate that a metadata lookup
        // was interrupted.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadPageHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // trackInfoView exists once dialog 2 has been created; without it the previous
        // trackInfoScrollY is not written again.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View    scrollview   =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY	= scrollview.getScrollY();
                savedInstanceState.putInt(
                        "TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All restoring happens in onCreate; this override only calls the base class.
        super.onRestoreInstanceState(savedInstanceState);


    }


    // Animation stuff
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found. It is saved across recreation.
     */
    private boolean		startProgressPending;

	/**
	 * True when the playlist is expandable; it decides whether the refresh item stays in the
	 * options menu.
	 */
	private boolean needRefreshAction;


    /**
     * Expanding the refresh item's action view serves as the progress indicator. Without the menu
     * item yet, the request is deferred through startProgressPending.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending    = false;
        }
        else
        {
            startProgressPending    = true;
        }
    }

    /**
     * Always clears the pending flag, so a deferred start is dropped even when the menu item does
     * not exist yet.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending    = false;
    }

    /**
     * Both the timer and the label must exist. The label is forced visible because the timer may
     * have stopped during a hidden phase.
     */
    private void stopBlinking()
    {
        if ((blinkHelper != null) && (timeCurrentView != null))
        {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Publishes a playlist built without tracks, carrying the path, modes and id, as the manager's
     * current playlist. It then asks the manager to fill it from the four resource arrays and save
     * it to Radio62091_playlist.json; completion arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent load = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Radio62091_PlaylistManager.class);

        Playlist.PlaylistExpander expander   = new Playlist.PlaylistExpander(this);
        expander.path = "Radio62091/radio_playlist_351623_214224_62091";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
        // The manager's current playlist is replaced before the request is sent, so the EXPAND
        // intent and the shared playlist describe the same build.
        Radio62091_PlaylistManager.setCurrentPlaylist(expander.build());

        load.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Radio62091_track_files);
        load.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio62091_track_titles);
        load.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio62091_track_descriptions);
        load.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio62091_track_types);
        load.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Radio62091_playlist.json");
        load.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(load);

        // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops
        // it.
        startRefreshAnimation();
    }

    /**
     * maxAgeMs is forwarded as MAX_AGE_MILLISECS; the callers in this class pass 86,400,000 ms (24
     * hours) or 0.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        // Load the saved playlist (if saved)
        Intent loadSaved = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.action.LOAD", null, this,
                Radio62091_PlaylistManager.class);
        loadSaved.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Radio62091_playlist.json");
        loadSaved.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(loadSaved);
    }

    /**
     * Publishes this activity's playlist as the manager's current one, then asks it to write
     * Radio62091_playlist.json; PLAYLIST_SAVED or ERROR report back.
     */
    private void savePlaylist()
    {
        Intent intent   = new Intent(
                "com.dalvitix.dev16.greekaudiobible.Radio62091.PlaylistManager.action.SAVE", null, this,
                Radio62091_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Radio62091_playlist.json");
        // Set before startService so the manager's current playlist is this activity's playlist
        // when the SAVE request is handled.
        Radio62091_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void mergePlaylist(Playlist newPlaylist)
    {
        // Without a connected service or a new playlist nothing happens, not even the hand-over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist    servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist, the new one is handed over as it is, with its own
            // current index and playback state.
            if (servicePlaylist != null)
            {
                // Called before any playlist comparison on every merge that reaches this point.
                Playlist.checkState();

                // Check if playlist is same
                if (!servicePlaylist.equals(playlist))
                {
                    // A service playlist with different content is left in place, and the method
                    // returns before the hand-over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Select the service's current track in the new playlist
                    int idx         = servicePlaylist.getCurrentIndex();
                    // The service's index is used only if it points at the service's current item.
                    // Otherwise that item is located in the new list, first by equality and then
                    // by URI. Example: index -1 with a current item whose URI sits at position 7
                    // of the new list gives idx 7.
                    if ((idx == -1) || (!AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())))
                    {
                        AudioItem   whereTo = audioService.getCurrentItem();
                        if (whereTo != null)
                        {
                            idx = newPlaylist.indexOf(whereTo);
                            if (idx == -1)
                            {
                                idx = newPlaylist.indexOfUri(whereTo.uri);
                            }
                        }
                        else
                        {
                            idx = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index as it is.
                    if (newPlaylist.isValidIndex(idx))
                    {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }

                // The playback state is copied whenever the service had a playlist, including when
                // the two playlist objects are equal.
                newPlaylist.playbackState  = audioService.getState();
            }

            // Set the service's playlist
            audioService.setPlaylist(newPlaylist);
            // The service always receives the new playlist here, after any index and state
            // adjustment above.
            audioService.playerType     = 3;
        }
    }

    /**
     * Returns OFF; the receivers use it to seed the repeat mode of a freshly loaded or expanded
     * playlist.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll row, then performs a pending
     * auto-play once both a playlist and a connected service exist.
     */
    private void refreshAdapter()
    {
        // The receivers can call this at any time, so it returns when the list view has not been
        // set up.
        if (recyclerView == null) return;

        // Set up the adapter for the recycler view
        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as context, click listener and context-menu listener for the new
            // adapter.
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist,
                            R.layout.audio_list_row_radio62091));
        }
        else
        {
            // Simply replace the playlist of existing adapter
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the listview scroll position
        SharedPreferences   prefs   = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePosition on each pause; without a saved value the list
            // scrolls to row 0.
            int scrollPosition  = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Auto-play if needed
        if (playlist != null)
        {
            if (audioService != null)
            {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. If it is playing, or paused on this same list, the request is dropped
                // without playing. Example: AutoPlayTrack 2 while paused on this playlist leaves
                // playback paused and resets autoPlayIndex to -1.
                if (autoPlayIndex >= 0)
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending	= false;
                }
                else if (autoPlayPending)
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    {
                        playTrack(0);
                    }
                    autoPlayPending	= false;
                }
            }
        }
    }

    /**
     * True when the service exists, this activity has a playlist and isSamePlaylist matches it
     * with the service's playlist. Most broadcast handling and button states depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    // Context Menu support
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // The item id carries the track index and the group id the action, so
        // onContextItemSelected can recover both. An invalid index produces an empty menu.
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem   item    = playlist.getItem(index);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // The track-info entry, group 6, is offered only when the row has an item.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // hasTelephony treats a missing TelephonyManager as a phone, so on such devices
                // only ringtoneEnabled decides whether the ringtone item is shown.
                if ((ringtoneEnabled) && (hasTelephony()))
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as track index.
     * Every handled group returns true; unknown groups and an item id of -1 go to the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int	index	= item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // For sound settings the write-settings permission comes first. Only when it is
                // granted is storage permission checked, and the type and track are remembered
                // across both steps.
                case 1:
                    // Set as ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:
                    // Set as notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:
                    // Set as alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareEnabled)
                    {
                        // Sharing sends a plain-text ACTION_SEND built from the selected row;
                        // missing playlist or item shows a toast and sends nothing.
                        Intent intent	= null;
                        if (playlist != null)
                        {
                            AudioItem audioItem =
                                    playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String description	= describeItem(audioItem);
                                // describeItem always formats its result through listening_to, so
                                // this fallback applies only if that formatted string is empty.
                                if (description.length() == 0)
                                {
                                    description	= getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                                }
                                intent			= new Intent(
                                        Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        description);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and opens progress dialog 3; onPrepareDialog for id 3 then
                // starts the metadata lookup.
                case 6:
                    // Show track info
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                            playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingItem	= audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play, for remote non-live items only. A PendingIntent to the
                // service's PLAY action, carrying track index, player type, playlist id, manager
                // prefix, title and a pending playlist load, is given to the cache service as the
                // autoplay intent.
                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioItem.isRemote())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    // A fresh request code per PendingIntent matters because
                                    // getService with flags 0 returns an existing PendingIntent
                                    // when the request code and the intent match, ignoring extras.
                                    int requestCode	= IdGenerator.next();
                                    Playlist pendingPlaylist
                                            = playlist;
                                    String pendingTrackTitle
                                            = audioItem.title;
                                    Intent onTarget	=
                                            new Intent(
                                                    "com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null,
                                                    this,
                                                    AudioService.class);
                                    onTarget.putExtra(
                                            "com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                                            index);
                                    onTarget.putExtra(
                                            "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE",
                                            3);
                                    if (pendingPlaylist != null)
                                    {
                                        onTarget.putExtra(
                                                "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID",
                                                pendingPlaylist.id);
                                    }
                                    onTarget.putExtra(
                                            "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio62091_PlaylistManager.getActionPrefix());
                                    if ((pendingTrackTitle != null) && (!pendingTrackTitle.isEmpty()))
                                    {
                                        onTarget.putExtra(
                                                "com.dalvitix.dev16.greekaudiobible.extra.TITLE",
                                                pendingTrackTitle);
                                    }
                                    // The nested load intent lets whoever fires the play intent
                                    // reload Radio62091_playlist.json through the manager.
                                    Intent loadService = Radio62091_PlaylistManager.createLoadIntent(this, "Radio62091_playlist.json");
                                    onTarget.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadService, 0));

                                    PendingIntent playIntent	=
                                            PendingIntent.getService(
                                                    this,
                                                    requestCode,
                                                    onTarget,
                                                    0);

                                    if (playIntent != null)
                                    {
                                        // With a connected cache service the download starts
                                        // directly; otherwise the same request goes out as a
                                        // DOWNLOAD intent to AudioCacheService.
                                        if (cacheService != null)
                                        {
                                            cacheService.startDownload(audioItem.uri, false, true, playIntent);
                                        }
                                        else
                                        {
                                            Intent fetch	=
                                                    new Intent(
                                                            "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD",
                                                            null, getApplicationContext(),
                                                            AudioCacheService.class);
                                            fetch.putExtra(
                                                    "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                                    audioItem.uri);
                                            fetch.putExtra(
                                                    "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY",
                                                    true);
                                            fetch.putExtra(
                                                    "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT",
                                                    playIntent);
                                            startService(fetch);
                                        }
                                        eventPrefix();
                                        getString(R.string.Radio62091_activity_title);
                                        Analytics.logEvent("Radio", "Play", "Radio62091");
                                    }
                                    else
                                    {
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Download only: the same remote, non-live checks as download-and-play, with
                // AUTOPLAY false when the request goes by intent.
                case 12:
                    // Download
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioItem.isRemote())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.requestDownload(audioItem.uri);
                                    }
                                    else
                                    {
                                        Intent fetch	= new Intent(
                                                "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        fetch.putExtra(
                                                "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                                audioItem.uri);
                                        fetch.putExtra(
                                                "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY",
                                                false);
                                        startService(fetch);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a connected cache service; without one the selection does
                // nothing.
                case 13:
                    // Cancel
                    if (playlist != null)
                    {
                        if (cacheService != null)
                        {
                            AudioItem audioItem =
                                    playlist.getItem(index);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Plays the chosen row through playTrack and logs a Play event.
                case 14:
                    // Select track to play
                    playTrack(index);
                    eventPrefix();
                    getString(R.string.Radio62091_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio62091");
                    break;

                case 15:
                    // Play new selected track
                    playTrack(index);
                    eventPrefix();
                    getString(R.string.Radio62091_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio62091");
                    break;

                // Pause acts only when the row is the current track of the playlist the service is
                // playing; auto-play is turned off first.
                case 16:
                    // Pause
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            if (playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index))
                            {
                                audioService.playerType	= 3;
                                audioService.setAutoPlay(false);
                                startService(
                                        new Intent(
                                                audioService.getPauseAction(),
                                                null, this,
                                                audioService.getClass()));
                            }
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            if (playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index))
                            {
                                audioService.playerType	= 3;
                                audioService.setAutoPlay(false);
                                startService(
                                        new Intent(
                                                audioService.getStopAction(),
                                                null, this,
                                                audioService.getClass()));
                            }
                        }
                    }
                    break;

                // Reset: for the playing row, seek to 0 and zero its cached progress. For any
                // other row only the cached progress is zeroed, which needs the cache service. The
                // list redraws when something was reset.
                case 18:
                    // Reset
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean	reset	= false;
                            if (playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index))
                                reset	= true;
                            if (reset)
                            {
                                audioService.playerType	= 3;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    cacheService.setProgress(
                                            playlist.getUri(
                                                    index),
                                            0);
                                }
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setProgress(
                                        playlist.getUri(
                                                index),
                                        0);
                                reset	= true;
                            }
                            if (reset)
                            {
                                final RecyclerView.Adapter adapter	= recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Removes the cached file for the row's URI, directly through the service or
                // through a DELETE intent when it is not connected.
                case 19:
                    // Remove
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(audioItem.uri);
                            }
                            else
                            {
                                Intent remove	=
                                        new Intent(
                                                "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                remove.putExtra(
                                        "com.dalvitix.dev16.greekaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                startService(remove);
                            }
                        }
                    }
                    break;

                default:
                    // Groups not handled above are left to the base class.
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }


// Permissions
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType, records which sound type (1 ringtone, 2 notification, 3
     * alarm) and which track a permission flow is for; -1 means none. The type also serves as the
     * permission request code.
     */
    private int pendingRequestTrack = -1;

    /**
     * If writing to storage is already granted, the sound is set at once and the pending request
     * cleared. Otherwise a rationale dialog or the system prompt is shown, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int type, int index)
	{
		pendingRequestType = type;
		pendingRequestTrack = index;
		if (ContextCompat.checkSelfPermission(this,
			  Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
		else
		{
			// A rationale is shown when the system asks for one. OK then requests the permission
			// with the pending type as request code, while cancel or dismissing clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
			  this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
				  getString(R.string.file_save_permission_request),
				  new DialogInterface.OnClickListener()
				  {
					  @Override
					  public void onClick(DialogInterface dialog, int which)
					  {
						  switch (which)
						  {
							  case DialogInterface.BUTTON_POSITIVE:
								  ActivityCompat.requestPermissions(Radio62091.this,
					  					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					  					pendingRequestType);
							  	  break;

							  case DialogInterface.BUTTON_NEGATIVE:
							  default:
								  pendingRequestType	= -1;
								  pendingRequestTrack	= -1;
							  	  break;
						  }
					  }
				  },
				  new DialogInterface.OnCancelListener()
				  {
					  @Override
					  public void onCancel(DialogInterface dialogInterface) {
						  pendingRequestType = -1;
						  pendingRequestTrack = -1;
					  }
				  });
			}
			else
			{
				ActivityCompat.requestPermissions(
				  this,
				  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				  type);
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the separate
	 * cancel listener covers dismissal by Back or outside touch.
	 */
	private void showPermissionDialog(String message,
	  DialogInterface.OnClickListener response,
	  DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
		  .setPositiveButton(android.R.string.ok, response)
		  .setNegativeButton(android.R.string.cancel, response)
		  .setOnCancelListener(cancelListener)
		  .create();
		dialog.show();
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm. An empty result array, as
	 * when the request is interrupted, counts as denied. The pending request is cleared in every
	 * case, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	  String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) &&
				  (grantResults[0] ==
					PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingRequestTrack,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) &&
				  (grantResults[0] ==
					PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingRequestTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) &&
				  (grantResults[0] ==
					PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingRequestTrack,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * OK opens the system screen for this package's write-settings permission with request code
	 * 50; onActivityResult re-checks the permission on return and continues with the storage step.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingRequestType = type;
		pendingRequestTrack = index;
		showPermissionDialog(
		  getString(R.string.write_settings_permission_request),
		  new DialogInterface.OnClickListener()
		  {
			  @Override
			  public void onClick(DialogInterface dialog, int which)
			  {
				  switch (which)
				  {
					  case DialogInterface.BUTTON_POSITIVE:
						  Intent request = new Intent(
						    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						  // The package URI makes the settings screen open directly on this app's
						  // entry.
						  request.setData(
						    Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
						  startActivityForResult(request, 50);
						  break;

					  case DialogInterface.BUTTON_NEGATIVE:
					  default:
						  pendingRequestType = -1;
						  pendingRequestTrack = -1;
						  break;
				  }
			  }
		  },
		  new DialogInterface.OnCancelListener()
		  {
			  @Override
			  public void onCancel(DialogInterface dialogInterface) {
				  pendingRequestType = -1;
				  pendingRequestTrack = -1;
			  }
		  });
	}

	/**
	 * Below Build.VERSION_CODES.M there is no runtime check for writing system settings, so the
	 * method returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = android.provider.Settings.System.canWrite(this);
		}

		return result;
	}


    // Track info
    AudioItem	pendingItem;
    /**
     * Vertical scroll offset of the info dialog; it is saved on recreation and reapplied after the
     * description text is set.
     */
    int		trackInfoScrollY;
    String		trackInfoAlbum;
    String		trackInfoArtist;
    String		trackInfoYear;
    String		trackInfoDescription;
    String		trackInfoShoutcast;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. It makes onSaveInstanceState
     * capture the scroll offset and makes onCreate load the playlist with age 0 instead of 24
     * hours.
     */
    boolean	showingTrackInfo;
    private View		trackInfoView;
    /**
     * URL of the last item whose metadata lookup failed; volatile, so a write from any thread is
     * visible to the next read on the main thread.
     */
    volatile String	lastBadPageHtml;

    /**
     * Posts all UI work to uiHandler, which was created with the activity and runs on its thread,
     * so metadata callbacks can call this from any thread.
     */
    private void showTrackInfo(final AudioItem item,
	    final ShoutcastInfo metadata)
    {
        // The task and pending item are cleared at once, so a cancel on the progress dialog after
        // this point finds no task to stop.
        infoTask	= null;
        pendingItem	= null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable() {
                @Override
                public final void run()
                        {
                            // The progress dialog is removed, not just dismissed, so the next
                            // lookup creates it anew through onCreateDialog.
                            removeDialog(3);

                            String	newline	= System.getProperty("line.separator");
                            // Empty metadata is detected by identity with ShoutcastInfo.empty(),
                            // so only that shared instance counts as empty.
                            if ((metadata == null) || (metadata ==
                                    ShoutcastInfo.empty()))
                            {
                                trackInfoTitle		= item.title;
                                trackInfoShoutcast	= "";
                            }
                            else
                            {
                                // Example: item title "A" and stream song title "B" give "A", a
                                // blank line, then "B"; an empty song title leaves just "A".
                                if (metadata.getSongTitle().length() > 0)
                                {
                                    trackInfoTitle	=
                                            item.title + newline +
                                            newline +
                                            metadata.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle	= item.title;
                                }
                                // A non-zero status selects the online text; listener counts,
                                // peak, maximum and bitrate follow, each on its own line.
                                trackInfoShoutcast	=
                                        getString((metadata.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline)) +
                                                newline +
                                                getString(R.string.metadata_current_listeners,
                                                        metadata.currentListeners, metadata.uniqueListeners) +
                                                newline +
                                                getString(R.string.metadata_peak_listeners,
                                                        metadata.peakListeners) +
                                                newline +
                                                getString(R.string.metadata_max_listeners,
                                                        metadata.maxListeners) +
                                                newline +
                                                getString(R.string.metadata_bitrate,
                                                        metadata.bitrate);
                            }
                            // Artist, album and year are always cleared here, so those dialog
                            // sections stay hidden; only title, stream data and description can
                            // appear.
                            trackInfoArtist	= "";
                            trackInfoAlbum		= "";
                            trackInfoYear		= "";
                            trackInfoDescription= item.description;
                            trackInfoScrollY	= 0;

                            showingTrackInfo	= true;
                            showDialog(2);

                            // Analytics records whether this URI differs from the last failed
                            // lookup.
                            if (hasNewTrackInfo(item.uri))
                            {
                                Analytics.logAction("Radio", "Show Track Info",
                                        "Valid 7.html");
                            }
                            else
                            {
                                Analytics.logAction("Radio", "Show Track Info",
                                        "Invalid 7.html");
                            }
                        }
            });
        }
    }

    /**
     * Returns false for a null URL or for the URL whose lookup last failed, so a failing stream is
     * not queried again until a different lookup fails and replaces it.
     */
    private boolean hasNewTrackInfo(String musicUrl)
    {
        boolean	retval	= false;

        if (musicUrl != null)
        {
            retval	= (!musicUrl.equals(lastBadPageHtml));
        }

        return retval;
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while metadata
     * loads. Both are created once and reused by showDialog until removeDialog; their content is
     * filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                // Track info
                LayoutInflater inflater	=
                        LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView		=
                        inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog alertDialog	= new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                showingTrackInfo	= false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog)
                            {
                                showingTrackInfo	= false;
                            }
                        })
                        .create();
                dialog	= alertDialog;
                break;

            case 3:
                // Getting track info
                ProgressDialog progressDialog	=
                        new ProgressDialog(this);
                dialog	= progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Back on the progress dialog interrupts the running task and clears the request;
                // when no task is set, the dialog just closes and pendingItem is kept.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog)
                            {
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask	= null;
                                    pendingItem	= null;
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
     * Runs each time showDialog is called. For id 2 it fills the views from the trackInfo fields;
     * for id 3 it starts the lookup that ends in showTrackInfo or in removing the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Track info
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    // Each section below (artist, album, year, stream data, description) shows its
                    // heading, divider and text only for a non-empty value, and hides all three
                    // otherwise.
                    TextView    textview    =
                            (TextView)trackInfoView.findViewById(
                                    R.id.title_text);
                    if (textview != null)
                    {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0))
                        {
                            textview.setText(trackInfoTitle);
                        }
                        else
                        {
                            textview.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View    artistHeader    =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View    artistLine      =
                            trackInfoView.findViewById(R.id.artist_line);
                    textview                = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0))
                    {
                        if (artistHeader != null)
                        {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textview != null)
                        {
                            textview.setText(trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeader != null)
                        {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textview != null)
                        {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View    albumHeader     =
                            trackInfoView.findViewById(R.id.album_heading);
                    View    albumLine       =
                            trackInfoView.findViewById(R.id.album_line);
                    textview                =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeader != null)
                        {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textview != null)
                        {
                            textview.setText(trackInfoAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeader != null)
                        {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textview != null)
                        {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View    yearHeader      =
                            trackInfoView.findViewById(R.id.year_heading);
                    View    yearLine        =
                            trackInfoView.findViewById(R.id.year_line);
                    textview                =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0))
                    {
                        if (yearHeader != null)
                        {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textview != null)
                        {
                            textview.setText(trackInfoYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeader != null)
                        {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textview != null)
                        {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast data
                    View    shoutcastHeader =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View    shoutcastLine   =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    textview                =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) &&
                            (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeader != null)
                        {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textview != null)
                        {
                            textview.setText(trackInfoShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeader != null)
                        {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textview != null)
                        {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View    descriptionHeader   =
                            trackInfoView.findViewById(R.id.description_heading);
                    View    descriptionLine     =
                            trackInfoView.findViewById(R.id.description_line);
                    textview                    =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeader != null)
                        {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textview != null)
                        {
                            textview.setText(trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);

                            final ScrollView    scrollView  = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting the scroll lets it run after layout has measured the new
                                // text; scrolling immediately would be limited by the previous
                                // content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeader != null)
                        {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textview != null)
                        {
                            textview.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup for pendingItem; the callbacks end it either in showTrackInfo or
            // in removing the progress dialog.
            case 3:
                // getting track info
                final AudioItem       item = pendingItem;
                if (item != null)
                {
                    // Live streams query stream metadata unless their URL is the last one that
                    // failed; that URL goes straight to an info dialog built from the item alone.
                    if (item.type.isLiveStream())
                    {
                        // Live stream - query the stream metadata
                        if (hasNewTrackInfo(item.uri)) {
                            pendingItem		= item;
                            MetadataTask.LoadListener	callback	=
                                    new MetadataTask.LoadListener() {
                                        @Override
                                        public void onLoaded(ShoutcastInfo metaData)
                                        {
                                            showTrackInfo(item, metaData);
                                        }

                                        @Override
                                        public void onError(String url, int error)
                                        {
                                            // On failure the URL is remembered as bad and the
                                            // progress dialog is removed on the main thread, with
                                            // no info dialog shown.
                                            infoTask		= null;
                                            pendingItem		= null;
                                            lastBadPageHtml	= url;
                                            if (uiHandler != null)
                                            {
                                                uiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run()
                                                    {
                                                        removeDialog(3);
                                                    }
                                                });
                                            }
                                        }
                                    };

                            MetadataTask metadataTask	= new MetadataTask(callback);
                            infoTask	= metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item,
                                    ShoutcastInfo.empty());
                        }
                    } else {
                        // File-based item
                        pendingItem		= item;
                        MetadataListener	callback	=
                                new MetadataListener() {
                                    @Override
                                    public void onMetadataLoaded(TrackMetadata metaData)
                                    {
                                        // Any non-null metadata counts as success, but the dialog
                                        // is built from the item with empty stream data; null
                                        // counts as failure and marks the item's URI as bad.
                                        if (metaData != null)
                                        {
                                            // The tags are not shown: only the item's own data.
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                            return;
                                        }
                                        infoTask		= null;
                                        pendingItem		= null;
                                        lastBadPageHtml	= item.uri;
                                        if (uiHandler != null)
                                        {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(3);
                                                }
                                            });
                                        }
                                    }
                                };

                        // Asset paths are resolved relative to the playlist folder when one is
                        // set; for example folder "a" and URI "b.mp3" give "a/b.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask= assetTask;
                            try
                            {
                                String	assetPath	= item.uri;
                                String	folder	= (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    assetPath	= folder + '/' + assetPath;
                                }
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed; the catch clears the request and removes the
                                // progress dialog.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException ioException)
                            {
                                ioException.printStackTrace();
                                infoTask= null;
                                pendingItem	= null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Non-asset items are read from their URI by a file metadata loader
                            // with the same callback.
                            FileInfoLoader streamTask	= new FileInfoLoader(callback);
                            infoTask	= streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is removed and the case is logged.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logAction("Radio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;

        }
    }

    /**
     * Code 50 returns from the write-settings screen. The result code is not checked because the
     * permission itself is re-checked; if granted with a pending request the storage step runs,
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingRequestType != -1) && (pendingRequestTrack != -1))
                    {
                        requestStoragePermission(pendingRequestType, pendingRequestTrack);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * True when the device reports a phone type, or when no TelephonyManager is available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type; each failure shows a toast. The work goes to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem   audioItem    = null;
                if (playlist.isValidIndex(index))
                {
                    audioItem    = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Disallow setting live streams as media
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds may be set on devices without telephony;
                        // only the ringtone type is refused there.
                        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers may pass only these three types.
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

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the URI for remote
     * items and falls back to the URI when there is no title; the result is wrapped in
     * listening_to. Example: title "A", artist "B", empty album and year give "A (B)".
     */
    private String describeItem(AudioItem item)
    {
        String  description = "";
        if (item != null)
        {
            String  desc        = item.title;
            if ((desc != null) && (desc.length() > 0))
            {
                boolean haveAlbum   = ((item.album != null) &&
                        (item.album.length() > 0));
                boolean haveArtist  = ((item.artist != null) &&
                        (item.artist.length() > 0));
                boolean haveYear    = ((item.year != null) &&
                        (item.year.length() > 0));
                if (haveAlbum || haveArtist || haveYear)
                {
                    desc            += " (";
                    if (haveAlbum)
                    {
                        desc    += item.album;
                        if (haveArtist)
                        {
                            desc    += ", " + item.artist;
                        }
                        if (haveYear)
                        {
                            desc    += ", " + item.year;
                        }
                    }
                    else if (haveArtist)
                    {
                        desc        += item.artist;
                        if (haveYear)
                        {
                            desc    += ", " + item.year;
                        }
                    }
                    else if (haveYear)
                    {
                        desc        += item.year;
                    }
                    desc            += ")";
                }
                // The space separator is added only after non-empty text, so a remote item's URI
                // never starts with a space.
                if (item.isRemote())
                {
                    if (desc.length() > 0)
                    {
                        desc        += " ";
                    }
                    desc        += item.uri;
                }
                description  = desc;
            }
            else
            {
                description  = item.uri;
                if ((description == null) || (description.length() == 0))
                {
                    description  = "";
                }
            }
        }
        return getString(R.string.listening_to, description);
    }


    // Service controls
    @Override
    public void onClick(View v) {
        // Dispatches by view id. Play, pause and stop need a connected service; prev and next fall
        // back to moving the local playlist cursor when the service is on another playlist.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService!= null)
                {
                    // Play first hands this playlist to the service, so the button always plays
                    // this list from its current index, or from 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType	= 3;
                    Intent intent	= new Intent(
                    audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());

                    int track	= 0;
                    if (playlist != null)
                    {
                        track	= playlist.getCurrentIndex();
                    }

                    intent.putExtra(
                    "com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX",
                            track);
                    intent.putExtra(
                    "com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE",
                        3);
                    startService(intent);

                    eventPrefix();
                    getString(R.string.Radio62091_activity_title);
                    Analytics.logEvent("Radio", "Play", "Radio62091");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService!= null)
                {
                    startService(
                    new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService!= null)
                {
                    startService(
                    new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    startService(
                    new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Without the service on this playlist, previous and next only move the local
                    // current index and redraw the list; nothing starts playing.
                    playlist.previous();
                    final RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(
                    new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // getPlaybackMode returns SEQUENTIAL, so this branch turns shuffle on and shows
                // the shuffle-on toast.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The switch starts from a local OFF value, so a tap selects ONE_TRACK.
                Playlist.RepeatMode   repeatMode  = Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
    }

    /**
     * Acts only while the service plays this activity's playlist. The title is set only when
     * trackTitleView is null, as after onStop or playTrack cleared it.
     */
    private void updateNowPlaying()
    {
        if (audioService!= null)
        {
            if (isPlayingPlaylist())
            {
                if (audioService.hasTrack())
                {
                    // A non-null cached title view is taken as already showing the right text, so
                    // the title is not rewritten here.
                    if (trackTitleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int	position	= audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(
                                TimeFormat.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    // The one-second progress loop is started only while playing, and only through
                    // the time label.
                    if (audioService.isPlaying())
                    {
                        // (Re)start progress timer.
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause replaces play only when isPlaying is true and this playlist is the service's; every
     * other case shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean	doShow	= false;
        if ((isPlaying) && (isPlayingPlaylist()))
        {
            doShow	= true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (doShow)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (doShow)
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
     * The label is looked up lazily and kept; when the layout lacks it the text is dropped.
     */
    private void setTimeText(String title)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView		=
                    (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(title);
        }
    }

    /**
     * Last text given to setTitleText, kept even when the label is missing. It is saved as
     * StatusText and compared with no_track to decide whether a stop blanks the title.
     */
    private	String		statusText;

    private void setTitleText(String title)
    {
        statusText              = title;
        if (trackTitleView == null)
        {
            trackTitleView		=
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the local cursor, hands the playlist to the service and sends a PLAY intent for that
     * index. The item is read through the adapter, so an index it cannot resolve plays nothing,
     * though the cursor has already moved.
     */
    private void playTrack(int index)
    {
        // Update local current track indicator
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter	= (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem	= null;
        if (adapter != null)
        {
            audioItem = adapter.getItem(index);
        }
        // A missing adapter or item, or a service that is not connected, ends the call with only
        // the cursor moved.
        if (audioItem != null)
        {
            // We use a full intent instead of simply passing the playlist
            // because we may wish to fire up a playlist other than the
            // one loaded by our service.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType	= 3;
                audioService.setAutoPlay(false);
                Intent play		= new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                play.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);
                startService(play);

                // Dropping the cached title view lets updateNowPlaying or setTitleText fetch the
                // label and write the title afresh.
                trackTitleView		= null;

                // When not bound, the PLAY intent is also used to bind and onServiceConnected
                // refreshes the UI; otherwise the UI is refreshed right away.
                if (!serviceBound)
                {
                    bindingInProgress	= true;
                    bindService(
                            play, audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Writes the mode onto both playlist objects, which may be the same instance, and stores its
     * name under PLAYLIST_MODE; commit writes synchronously before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistOrder, String toastText)
    {
        // Update current playlist
        if (playlist != null)
        {
            playlist.shuffleMode       = playlistOrder;
        }

        // Update audio service's instance (if different)
        Playlist serviceList	= null;
        if (audioService != null)
        {
            serviceList	= audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode	= playlistOrder;
        }

        // Update preferences
        SharedPreferences sp	= getAudioPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor	= sp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * A named preferences file shared under this key, separate from the activity-private file that
     * savePosition and refreshAdapter use.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences(
                "com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Repeat mode goes to the service through its setter, then onto this playlist, then into
     * preferences under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Update audio service's instance
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // Update current playlist
        if (playlist != null)
        {
            playlist.repeatMode	= repeatMode;
        }

        // Update preferences
        SharedPreferences sp	= getAudioPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor	= sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Returns SEQUENTIAL as initialised; callers use it to seed new playlists and to decide the
     * shuffle toggle.
     */
    private Playlist.ShuffleMode getPlaybackMode()
    {
        Playlist.ShuffleMode mode		= Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode	= playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode	= audioService.getShuffleMode();
            }
            else
            {
                mode	= Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's playback state and
     * current index, in the activity's private preferences; refreshAdapter reads listIndex back.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example an empty list, and is saved as 0 so
            // the restore scrolls to the top.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
            {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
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
     * One Toast is created and reused, so quick successive messages replace the visible text
     * instead of queuing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast	= Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast	= null;




    // Menu support
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar when shareMenuVisible and removed otherwise.
        // The refresh item stays only for expandable playlists and then replays any deferred
        // animation start.
        final MenuInflater	inflater= getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenuItem	=
                    menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is reset on every menu build, so startRefreshAnimation and
        // stopRefreshAnimation always act on the current menu's item.
        if (needRefreshAction)
        {
            refreshMenuItem			= menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem			= null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set processed to true stop here; the shuffle items leave it false, so the base
     * class also receives them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed	= true;
                break;

            // The scroll row is saved first so refreshAdapter can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                // Refresh the playlist
                savePosition();
                expandPlaylist();
                eventPrefix();
                getString(R.string.Radio62091_activity_title);
                Analytics.logEvent("Radio", "Refresh", "Radio62091");
                Analytics.logAction("Radio", "Refresh", null);
                processed	= true;
                break;

            case R.id.repeat_mode_all:
                // Repeat all songs
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed		= true;
                }
                break;

            case R.id.repeat_mode_off:
                // Stop repeat mode
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed		= true;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat same song
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed		= true;
                }
                break;

            // Share text prefers the service's now-playing text plus the URI of a remote item;
            // otherwise the playlist's current item through describeItem; otherwise TrackNames
            // with currentTrackIndex.
            case R.id.share:
            {
                // Share
                String  description     = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String  trackTitle      = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        description         = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem   audioItem   = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (description.length() > 0)
                            {
                                description     += " ";
                            }
                            description     += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    int trackIndex      = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        description     = describeItem(playlist.getCurrentItem());
                    }
                }
                // Reached when the service had no track text and no remote URI, or the playlist
                // had no current item.
                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, TrackNames.getName(this, currentTrackIndex));
                }
                Intent intent		= new Intent(
                Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                processed		= true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Stop shuffling
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle changes are saved and toasted by setShuffleMode, but the item is still
                // passed to the base class.
                processed		= false;
                break;

            case R.id.shuffle_mode_on:
                // Start shuffling
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
                processed		= false;
                break;

            case R.id.stop:
                // Stop the audio service
                if (audioService != null)
                {
                    startService(
                    new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
                processed		= true;
                break;

        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Negative indexes are ignored; any other row tap plays that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        } else {
            return;
        }
        eventPrefix();
        getString(R.string.Radio62091_activity_title);
        Analytics.logEvent("Radio", "Play", "Radio62091");
    }
}
