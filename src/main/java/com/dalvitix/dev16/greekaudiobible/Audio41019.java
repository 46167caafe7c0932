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
 * Main Audio Activity
 */
public class Audio41019 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean showShareByDefault = true;
    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission; onActivityResult matches on it, so it must differ from the
     * three runtime-permission codes below (1, 2 and 3).
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 50;

    // Permission request codes (also used to remember which sound type to set)
    private static final int REQUEST_PERMISSION_CODE_RINGTONE = 1;
    /**
     * These codes travel three ways: as the requestCode of ActivityCompat.requestPermissions, as
     * the value held in pendingPermissionRequest, and as the switch key in setSoundWithPermission
     * and onRequestPermissionsResult; -1 in pendingPermissionRequest means no request is in
     * flight.
     */
    private static final int REQUEST_PERMISSION_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_CODE_ALARM_SOUND = 3;

    // Context menu groups
    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * Each context-menu item is added with one of these values as its group id and the playlist
     * index as its item id, so onContextItemSelected can switch on the group and then use the item
     * id as the track index.
     */
    private static final int GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    /**
     * These further group ids share the same switch in onContextItemSelected as the ones above, so
     * every value in this list must be distinct; a clash would route a menu choice to the wrong
     * case.
     */
    private static final int PLAY_ID_DOWNLOAD = 11;
    private static final int CACHE_ID_DOWNLOAD = 12;
    private static final int CACHE_ID_CANCEL = 13;
    private static final int PLAY_ID_STREAM = 14;
    private static final int PLAY_ID_LOCAL = 15;
    private static final int PLAY_ID_PAUSE = 16;
    private static final int PLAY_ID_STOP = 17;
    private static final int PLAY_ID_RESET = 18;
    private static final int CACHE_ID_DELETE = 19;

    /**
     * Index handed to TrackNames.getName to produce a fallback title when share text comes out
     * empty; nothing in this class assigns it after this initialiser, so the lookup runs with -1.
     */
    int titleIndex = -1;
    /**
     * Holds the last background color given to applyColors(int, int); it is only written when that
     * call receives something other than -1.
     */
    private int controlsBackgroundColor;              // color

    /**
     * This receiver handles broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for every player broadcast registered in onStart; each action
         * updates only the controls it concerns, and the whole method is skipped when the player
         * is busy with some other playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Note: This method is always called on the main thread

            final String action = intent.getAction();
            // Without this guard a broadcast about another screen's playlist would overwrite this
            // screen's title, seek bar and buttons; it also returns early while audioService is
            // still null, before the service connection has reported in.
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                // PlaybackState changed.
                final String state = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                // Enum valueOf is strict: an extra whose text is not exactly one of the
                // PlaybackState names throws IllegalArgumentException, and a missing extra (null)
                // throws NullPointerException, so the service must always send this extra with a
                // valid name.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                // A stop resets every control to its idle look; seekBar is looked up again here
                // because onStop sets the cached field to null and this receiver can fire before
                // updatePlaybackUi refills it.
                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    hideNowPlayingTitle();
                    // The title is blanked only when it currently shows something other than the
                    // "no track" text, so that message is left in place once shown.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(""); // clear out
                    }
                    break;
                // While the player prepares, the title switches to the service's now-playing text
                // and the pause button is shown (playing=true), so the user can interrupt a slow
                // start; position and time restart at zero.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    hideNowPlayingTitle();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                // On pause the play button returns and progressTimer starts, whose runnable flips
                // the current-time label between visible and invisible on each tick to signal the
                // paused state.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (progressTimer != null)
                    {
                        progressTimer.start();
                    }
                    break;
                // updatePlaybackUi reloads duration and position from the service and schedules
                // progressRunnable, which keeps the seek bar moving once per second for as long as
                // the player reports playing.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    hideNowPlayingTitle();
                    break;
                default:
                    break;
                }
                // Every state change also redraws the rows, because each row is drawn from the
                // playlist whose state just changed; recyclerView is set in onCreate, so it is not
                // null by the time broadcasts arrive.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // Current position changed
                if (seekBar != null)
                {
                    // The position is in the same units as getDuration, which updatePlaybackUi set
                    // as the seek bar's maximum, so it can be written straight into setProgress; a
                    // missing extra reads as 0.
                    int pos = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now playing text changed
                String text = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Null or empty text falls back to the "no track" string so the title line never
                // goes blank from this broadcast alone.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                } else
                {   // We have text
                    // When the player is stopped and the title already shows something other than
                    // "no track", the incoming name is replaced by an empty string, matching the
                    // Stopped branch above that also clears the title.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = ""; // hide song title
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {   // PlaylistTrack changed
            } else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action))
            {
                // Error
                final String message = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                // An error message takes over the title line; a broadcast without the message
                // extra leaves the current title untouched.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * This receiver handles responses from the Set Ringtone Service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Note: This method is always called on the main thread

            final String action = intent.getAction();
            if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * This receiver handles responses from the Audio Cache Service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Note: This method is always called on the main thread
        }
    }

    /**
     * This receiver handles responses from the Playlist Manager Service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Note: This method is always called on the main thread

            final String action = intent.getAction();
            // Handles the manager's answers: a loaded or expanded playlist replaces the screen's
            // one and goes to the player, a failed load falls back to expanding, and errors mostly
            // just stop the refresh spinner.
            if ("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {   // We loaded a playlist - either from a file or by expanding it
                // force stays true only when the player is connected and either holds no playlist
                // or holds one isSamePlaylist matches with the current field; for example a
                // connected player already on another screen's list gives force=false, so the
                // handoff below is skipped.
                boolean force = true; // force the playlist to be set
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    force = false;
                }

                // Save the current repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager exposes its latest result through a shared static slot;
                // refreshPlaylist and savePlaylist write that same slot before starting the
                // manager, so the value read here is whatever the last finished operation left
                // there.
                Playlist newPlaylist = Audio41019_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {   // We have a playlist

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode; // restore
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist gives the new list to the player and tries to keep the
                    // player's current track selected in it; refreshAdapter then rebinds the rows
                    // and may trigger a pending auto-play.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back through the manager's SAVE action into
                    // Audio41019_playlist.json, the same file loadPlaylist reads from.
                    savePlaylist();
                    if (force)
                    {   // Hand the playlist to the player
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the swap the controls are refreshed, and if the player is paused on
                    // this playlist the blinking of the current time resumes because the swap
                    // rebuilt the controls' state.
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {   // Show pausing state
                        if (progressTimer != null)
                        {
                            progressTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {   // Playlist did not load - need to expand it first
                // A failed load means no usable saved copy; refreshPlaylist asks the manager to
                // build the list from the resource arrays and shows the refresh spinner while it
                // works.
                refreshPlaylist();
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {   // We expanded a playlist
                // Same handoff as PLAYLIST_LOADED except for the save: refreshPlaylist already
                // sends SAVE_AFTER_EXPANDING=true, so the manager writes the file itself after
                // expanding.
                boolean force = true; // force the playlist to be set
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    force = false;
                }

                // Save the current repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio41019_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {   // We have a Playlist

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode; // restore
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (force)
                    {   // Hand the playlist to the player
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hide the refresh spinner
                hideRefreshSpinner(); // if available
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {   // We saved a playlist to a file
            } else if ("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.broadcast.ERROR".equals(action))
            {   // Error
                // The status extra uses a key prefix different from the action names; valueOf
                // throws IllegalArgumentException if the text is not a PlaylistStatus name, while
                // a missing extra is skipped by the null check.
                String error = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                    case ERROR_SAVING: {
                    }
                    break;
                    case ERROR_LOADING: {
                    }
                    break;
                    // An expansion error stops the spinner that refreshPlaylist started; without
                    // this it would keep spinning because no PLAYLIST_EXPANDED broadcast follows.
                    case ERROR_EXPANDING: {
                        hideRefreshSpinner(); // if currently showing
                    }
                    break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Callers assign the new list to the playlist field before calling this, so the equals test
     * below compares the player's old list with the new one; when the player holds an unrelated
     * list, the method returns and leaves the player alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {   // Hand a newly loaded playlist to the audio service, keeping its current track if possible
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.checkState();
                // If the player's list equals the new one there is nothing to remap, and only the
                // state copy and handoff below run.
                if (!oldPlaylist.equals(playlist))
                {
                    // A different playlist (for example one started from another screen) keeps
                    // playing untouched; this returns before setPlaylist, so the new list is not
                    // given to the player.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // -- First try to see if the track index is the same
                    int indexFound = oldPlaylist.getCurrentIndex();
                    if (indexFound == -1 || !AudioItem.areSame(oldPlaylist.getItem(indexFound), audioService.getCurrentItem()))
                    {   // -- Now try to find the same track by title or uri
                        AudioItem track = audioService.getCurrentItem(); // get the current track
                        if (track != null)
                        {
                            indexFound = newPlaylist.indexOf(track);
                            if (indexFound == -1)
                            {
                                indexFound = newPlaylist.indexOfUri(track.uri);
                            }
                        } else
                        {   // No current track
                            indexFound = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end is rejected, leaving the new
                    // list's own current index as it was.
                    if (newPlaylist.isValidIndex(indexFound))
                    {
                        newPlaylist.setCurrentIndex(indexFound); // set the current track index
                    }
                }
                // Copies the player's state into the new list so the rows and savePlaybackState
                // see the same state the player has.
                newPlaylist.playbackState = audioService.getState(); // save the old player state
            }
            // Also reached when the player had no playlist yet, so a first load is handed to the
            // player from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One static helper is shared by every instance of this activity and handles the action bar
     * and theme work that the base class delegates to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper(); // ActionBar and theme helper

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
        return getString(R.string.Audio41019_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Local (in-process) broadcast manager used to register and unregister all receivers; it is
     * assigned first in onCreate because onStart needs it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver; // used to receive broadcasts from the AudioService
    private SetRingtoneReceiver setRingtoneReceiver; // used to receive broadcasts from the SetRingtoneService
    private PlaylistManagerReceiver playlistManagerReceiver; // used to receive broadcasts from the PlaylistManagerService
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference so it
     * cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask; // async task to update cached items
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView; // view used for playlistTrack info dialog
    /**
     * Vertical scroll of the track-info text; saved only while the dialog is showing, restored
     * with default 0, and reset to 0 for each new stream info.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog; these are filled before showDialog(2), saved and
     * restored through the instance bundle, and an empty or null field hides that section of the
     * dialog.
     */
    String trackInfoTitle, trackInfoAlbum,
            trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched; saved as a Parcelable so a rotation during the fetch is
     * detected in onCreate, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem; // used when we are getting track info
    /**
     * Running info fetch; cancelled by onDestroy or by cancelling the wait dialog, and cleared by
     * showStreamTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;

    /**
     * Uri that last produced invalid stream info; volatile so a write from any thread is seen by
     * hasNewTrackInfo on the main thread; it is kept across rotations through the bundle.
     */
    volatile String lastBadHtml; // used when we are getting Shoutcast info

    /**
     * Saved in the bundle so a recreated activity still knows to run refreshPlaylist and show the
     * refresh menu item.
     */
    private boolean playlistExpandable; // true if the playlist is expandable - needed to be able to call refreshPlaylist() later on
    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * onCreate clears it and refreshAdapter or the service connection consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity is retained across a configuration change and reset in onPause.
     */
    private boolean retainingInstance; // true while the activity instance is being retained
    protected RecyclerView recyclerView; // the RecyclerView control that contains the Playlist
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true; the spinner helpers check it
     * for null.
     */
    private MenuItem refreshMenuItem; // (might be null) menu item that needs to be updated
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * later; it is kept across rotations in the bundle.
     */
    private boolean startProgressWhenReady; // true when we need to start up the refresh progress spinner for our menu item but it's currently null
    private boolean needRefreshAction; // true if the "refresh" menu item is needed
    boolean showingTrackInfo; // true if playlistTrackInfoDialog is currently showing

    /**
     * Playlist shown in the list; it can be replaced by a manager result or by the player's own
     * copy when the service connects, so both sides may hold the same object.
     */
    private Playlist playlist; // the playlist
    private TrackInfoTask cacheObserver;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * Starting tint values only; applyColors(-1) in onCreate replaces both before the controls are
     * shown. primaryColor tints active controls, secondaryColor the shuffle and repeat buttons
     * when they are off.
     */
    private int primaryColor = -0x20000001, secondaryColor = -0x20000001; // primary color, toggle-off color

    /**
     * These flags gate both the context-menu entries and their handlers; as initialised, only
     * sharing is offered and the three sound-setting paths stay closed.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Yields the string "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order: broadcast manager, title, controls inflated from the stub, button
        // listeners, list, restored state, intent extras, then the playlist is built or requested,
        // followed by volume stream, ad, rotation and colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41019_activity_title);

        // Inflate the controls from the ViewStub
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a ViewStub so the layout file can be swapped via
        // setLayoutResource; -1 is View.NO_ID, so the inflated root keeps the id from its own
        // layout rather than taking one from the stub.
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Every control is optional: each lookup is null-checked, so a layout without one of these
        // buttons still works; all share this activity's onClick, which tells them apart by view
        // id.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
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

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // Now setup the layout stuff

        boolean haveTrackInfo = false;
        // The list itself is not null-checked, so the layout must contain R.id.recycler; fixed
        // size tells RecyclerView that adapter changes do not resize the view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restores what onSaveInstanceState wrote, using the same keys; a pending info item means
        // a fetch was cut off by the recreation, which later forces a fresh playlist load.
        if (savedInstanceState != null)
        {
            // See if we are showing the playlistTrackInfo dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Get the last 7.html returned that was invalid
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // See if we were in the middle of getting Shoutcast info
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {   // We were in the middle of getting shoutcast info
                haveTrackInfo = true;
            }

            // Load our track info dialog values
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title text is shown at once, before the player connects, so the title
            // line does not flash back to "no track".
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Get the progress spinner information
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process the incoming intent, if any
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the activity after rotation
        // does not replay the auto-play request; -1 means no track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // See if we have an existing playlist loaded somewhere
        autoPlayPending = false;
        // Skipping this block while the manager is busy avoids starting a second load; the result
        // of the running one arrives through PlaylistManagerReceiver.
        if (!Audio41019_PlaylistManager.isLoadingOrExpanding(this))
        {
            // We don't have a playlist currently loading or expanding

            // We need one
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41019_track_types,
                    R.array.Audio41019_track_files);
            if (playlistExpandable)
            {   // Playlist loads from the network
                needRefreshAction = true; // this will cause a spinner to be displayed, if needed
                // maxAge is 0 when a track-info fetch or dialog is being restored, otherwise 24 *
                // 60 * 60 * 1000 = 86,400,000 ms, one day; the manager receives it as
                // MAX_AGE_MILLISECS.
                loadPlaylist(haveTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else
            {   // Self-contained
                // A self-contained list is built here directly from the resource arrays with the
                // same path, modes and id that refreshPlaylist uses, so both routes produce lists
                // that describe the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41019/" + "playlist_351623_214224_41019";
                // addTracks returns the expander to continue with, which is why its result is
                // assigned back before build is called.
                expander = expander.addTracks(this,
                        R.array.Audio41019_track_files,
                        R.array.Audio41019_track_titles,
                        R.array.Audio41019_track_descriptions,
                        R.array.Audio41019_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else
        {   // Playlist is currently loading or expanding
            // After a restore, playlistExpandable and needRefreshAction already came from the
            // bundle; on a fresh start they are computed here, both from the same isExpandable
            // result.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41019_track_types,
                        R.array.Audio41019_track_files);
            }
            // Only an expansion shows the spinner; a plain load in progress does not.
            if (Audio41019_PlaylistManager.isExpanding(this))
            {   // Currently expanding
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, whether or
        // not anything is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup the ad banner
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // See which way the window is rotated
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {   // Save the rotation
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the toolbar theme's text color instead of a given one.
        applyColors(-1); // use the theme's colors
    }

    /**
     * Derives primaryColor (given color, or the toolbar theme's text color when color is -1) and
     * secondaryColor (a theme-derived variant of primary), then tints controls with them; with
     * color -1 and no toolbar theme, primaryColor keeps its previous value.
     */
    private void applyColors(int color)
    {
        // Set toggle colors
        if (color == -1)
        {
            int style = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (style != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
            }
        } else
        {
            primaryColor = color;
        }
        // Without a toolbar theme the off-state tint equals the on-state tint, so the shuffle and
        // repeat buttons look the same in both states.
        secondaryColor = primaryColor;
        int style = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (style != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, style), primaryColor);
        }

        // Set colors
        ImageView tmpImage = (ImageView)findViewById(R.id.play);
        if (tmpImage != null)
        {
            tmpImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        tmpImage = (ImageView)findViewById(R.id.pause);
        if (tmpImage != null)
        {
            tmpImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tmpTextView = (TextView)findViewById(R.id.track_title);
        if (tmpTextView != null)
        {
            tmpTextView.setTextColor(primaryColor);
        }
        tmpTextView = (TextView)findViewById(R.id.time_current);
        if (tmpTextView != null)
        {
            tmpTextView.setTextColor(primaryColor);
        }
        tmpImage = (ImageView)findViewById(R.id.prev);
        if (tmpImage != null)
        {
            tmpImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        tmpImage = (ImageView)findViewById(R.id.next);
        if (tmpImage != null)
        {
            tmpImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        tmpImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (tmpImage != null)
        {
            tmpImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tmpImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (tmpImage != null)
        {
            tmpImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tmpTextView = (TextView)findViewById(R.id.time_total);
        if (tmpTextView != null)
        {
            tmpTextView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int toggleColor)
    {
        // -1 means leave the background as it is; any other value is kept in
        // controlsBackgroundColor and painted onto the controls bar, and the toggle color goes to
        // applyColors, where -1 again means the theme color.
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(toggleColor);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio"; // analytics screen name
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start so a change made in the preferences screen is picked up when the user
        // comes back.
        streamingMode = PodcastPreferences.getPlayerType(this); // get the user's preference for how the podcast should be streamed.

        // bindPending blocks a second bind while one is in flight; both flags are cleared in
        // onStop after unbinding, so each visible period binds at most once.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // The bind intent carries the START action and player type 0; the cache service is
            // bound in the same block, so it is requested only when the audio bind starts.
            Intent startIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Listen for broadcasts while the activity is visible
        if (audioServiceReceiver == null)
        {
            // Receivers are created and registered only when absent; onStop unregisters them and
            // sets them back to null, so each onStart registers each receiver exactly once.
            final IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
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
            final IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection reports in, audioService is null on a first start, so this shows
        // the idle "no track" state; onServiceConnected refreshes it again.
        updatePlaybackUi(); // set the correct current playlistTrack
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return; an EXPANDED status re-runs the
        // expansion, a SAVED status reloads a copy older than one day, and any other status leaves
        // things as they are.
        if (playlistExpandable)
        {   // Refresh the playlist
            AdHelper.refresh();

            // Get the current status of the PlaylistManager
            PlaylistStatus status = Audio41019_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {   // Playlist has been expanded
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {   // Playlist was just saved to a file
                // Get a new playlist if it's older than 24 hours
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    int lastRotation = -1; // last rotation
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the first fully visible row and the playlist state each time the activity leaves
        // the foreground, so the list reopens at the same spot.
        savePlaybackState();

        retainingInstance = false; // no longer retaining
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist (only if we're not currently saving or expanding)
        if (playlistExpandable && !Audio41019_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel any task that's still running
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindService was called in onStart(), so call unbindService here:
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        // The cache connection is unbound only after its onServiceConnected has set cacheBound.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Remove any active receivers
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

        // Cached view references are dropped so setTrackTitle and updatePlaybackUi look them up
        // again; a null trackTitleView also makes updatePlaybackUi refresh the title from the
        // player.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner if the menu item exists and clears startProgressWhenReady either
        // way.
        hideRefreshSpinner(); // if available
    }

    @Override
    protected void onDestroy()
    {
        // Cancel any task that's still running
        if (infoTask != null)
        {
            // The info fetch is cancelled and its item dropped so a late result does not try to
            // show a dialog for a finished activity.
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackInfoItem = null;

        // Clearing the service reference makes later checks in callbacks see no player.
        audioService = null;

        // Stops the time blink so its timer does not keep running for a destroyed activity.
        hideNowPlayingTitle();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Indicate that we are retaining
        retainingInstance = true;

        // Only sets the retaining flag; the retained object comes from the superclass unchanged.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys written here are the ones onCreate reads back; the scroll position is written only
        // while the dialog is showing, and onCreate defaults it to 0 otherwise.
        super.onSaveInstanceState(outState);

        // Save the item we are in the middle of getting info for
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Save the last 7.html returned (that wasn't valid)
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the current scroll position of the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {   // We are currently showing the track info dialog
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save our track info dialog values
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the progress spinner information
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
     * Seeds the manager's shared current playlist with an empty list carrying this screen's path,
     * modes and id, then asks the manager to EXPAND it from the four resource arrays and save to
     * Audio41019_playlist.json; the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist()
    {
        // The intent uses the application context so it does not hold on to this activity.
        Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41019_PlaylistManager.class);

        // Tell the Playlist Manager to expand the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41019/" + "playlist_351623_214224_41019";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio41019_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41019_track_files);
        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41019_track_titles);
        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41019_track_descriptions);
        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41019_track_types);
        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41019" + "_playlist.json");
        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The spinner starts now if the menu exists, otherwise onCreateOptionsMenu starts it
        // later.
        showRefreshSpinner(); // if we have a reference to the refresh menu item, then show the spinner
    }

    /**
     * Binds the playlist to the list (creating the adapter once, then only swapping its playlist),
     * scrolls to the row saved by savePlaybackState, and consumes a pending auto-play once both
     * playlist and player exist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return; // not initialized yet

        // Bind the adapter to the RecyclerView
        if (recyclerView.getAdapter() == null)
        {
            // This activity serves as context, item-click listener and context-menu listener for
            // the adapter, and the row layout is specific to this screen.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41019));
        } else
        {
            PlaylistAdapter trackLoader = (PlaylistAdapter)recyclerView.getAdapter();
            if (trackLoader != null)
            {   // Update the playlist
                trackLoader.setPlaylist(playlist);
            }
        }
        // getPreferences uses a file private to this activity, separate from getAppPreferences,
        // and holds the listIndex, playerState and currentTrack keys.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            // Auto-play runs only if the player is stopped, or paused on another playlist; e.g.
            // autoPlayTrack=2 with the player paused on this same list does nothing, yet the
            // request is still cleared so it is not retried later.
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // A negative index means the adapter had no selection, so nothing is played or logged.
        if (trackIndex < 0)
            return; // track not selected
        playTrack(trackIndex); // play the selected playlistTrack

        getEventName();
        getString(R.string.Audio41019_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio41019"); // log a play event
    }

    /**
     * Track to start once the player is connected; set from the "AutoPlayTrack" extra on a fresh
     * start and reset to -1 after use.
     */
    private int autoPlayTrack = -1; // track to auto play when service is connected

    /**
     * Selects the track in the playlist, then, only when the adapter has that item and the player
     * is connected, gives the player the playlist and sends a play intent with the track index;
     * without a player the selection is made but nothing plays.
     */
    private void playTrack(int trackIndex)
    {   // Play the selected playlistTrack

        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex); // set the track index
        }

        // The track is read from the adapter, whose playlist is the one bound to the list; an
        // out-of-range index yields whatever the adapter returns for it.
        PlaylistAdapter trackLoader = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = trackLoader != null ? (AudioItem)trackLoader.getItem(trackIndex) : null;
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist); // make sure the audio service has a reference to the playlist
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Send an intent to play the media
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Clearing the cached title view makes the next updatePlaybackUi treat the title as
            // not shown and replace it with the player's now-playing text.
            trackTitleView = null;
            // If the connection dropped, the play intent doubles as the bind intent; once bound,
            // onServiceConnected refreshes the controls instead of the direct call below.
            if (!serviceBound)
            {   // Need to start binding
                bindPending = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            } else
            {   // Update our UI
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, used by both the mode setters
     * and getters.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the player and the screen's playlist, updates the button, and stores the
     * mode name; commit writes synchronously, so the next getRepeatMode reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {   // Go to the specified repeat mode
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode setting to the preferences
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null)
        {
            SharedPreferences.Editor editor = appPrefs.edit();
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
     * Sets the mode on the screen's playlist (shuffling it when turned on) and on the player's
     * playlist, updates the button, stores the mode, and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {   // Go to the specified playlist mode
        Playlist shufflePlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {   // Shuffle the playlist
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            shufflePlaylist = audioService.getPlaylist();
        }
        if (shufflePlaylist != null)
        {
            shufflePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {   // Shuffle the playlist
                // The player's list is shuffled separately only when isSamePlaylist says it is not
                // the screen's playlist; otherwise only its mode field changes.
                if (playlist == null || !shufflePlaylist.isSamePlaylist(playlist))
                {
                    shufflePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save the playlist mode setting to the preferences
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null)
        {
            SharedPreferences.Editor editor = appPrefs.edit();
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
     * Preferences default to OFF, so the fallback chain below runs only when no preferences object
     * is returned; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {   // Get the saved repeat mode

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null)
        {
            String mode = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null)
        {
            // Use the current repeat mode
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as default: stored name first, then the
     * screen's playlist, then the player, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {   // Get the saved playlist mode
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null)
        {
            String mode = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null)
        {
            // Use the current playlist mode
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first completely visible row, plus the playlist's state name and current index
     * when a playlist exists; with no layout manager nothing is written at all.
     */
    private void savePlaybackState()
    {   // Save the list position and the current playlist state

        if (layoutManager != null)
        {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, e.g. an empty list, and is
            // stored as 0 so scrollToPosition later gets a valid index.
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION)
            {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either forced onto the action bar with its icon or removed; the
        // refresh item is kept only for manager-backed playlists, and a spinner requested before
        // the menu existed is started here.
        if (showShareAction)
        {   // Show the share item as an action
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {   // Remove the share menu item
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {   // We have a refresh item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {   // We are currently expanding or loading the playlist - show it
                showRefreshSpinner(); // if available
            }
        } else
        {   // No refresh item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the base class helper, whose boolean becomes this method's
        // result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked radio items follow the stored modes even
        // when they were changed with the on-screen buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {   // Select a radio button on one of the shuffle mode submenu items
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {   // Select a radio button on one of the repeat mode submenu items
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF and any other value leave the repeat-off item selected.
                switch (repeatMode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that handle the item themselves set processSuper to false and the method returns
        // true; shuffle choices and repeat choices with no playlist still pass through to the
        // superclass.
        boolean processSuper = true;
        switch (item.getItemId())
        {
        case R.id.goto_current_track: // go to current playlistTrack
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processSuper = false;
        }
        break;
        case R.id.shuffle_mode_off: // shuffle off
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        break;
        case R.id.shuffle_mode_on:
        {   // Shuffle on
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        break;
        case R.id.repeat_mode_off:
        {   // Go to repeat off mode
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processSuper = false;
            }
        }
        break;
        case R.id.repeat_mode_single:
        {   // Go to repeat one track mode
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processSuper = false;
            }
        }
        break;
        case R.id.repeat_mode_all:
        {   // Go to repeat all tracks mode
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processSuper = false;
            }
        }
        break;
        case R.id.refresh: // reload the playlist
        {
            // The list position is saved before re-expanding because the new list is bound through
            // refreshAdapter, which scrolls to the saved row.
            savePlaybackState();
            refreshPlaylist();
            getEventName();
            getString(R.string.Audio41019_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio41019");
            Analytics.logEvent("Audio", "Refresh", null);
            processSuper = false;
        }
        break;
        case R.id.share:
        {   // shares the currently playing/selected item
            // Share text comes from the player when it has a track ("listening to" plus title,
            // with the uri appended for remote tracks), else from the selected playlist item via
            // buildShareText, else from TrackNames with titleIndex.
            String text = "";
            if (audioService != null && audioService.hasTrack())
            {   // We have an audio track playing - get info about it
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.isRemote())
                {
                    // A single space separates title and uri, and only when a title was added
                    // first.
                    if (text.length() > 0) text += " ";
                    text += track.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem track = playlist.getCurrentItem(); // get the currently selected track
                text = buildShareText(track);
            }
            if (text.length() == 0)
            {
                String trackTitle = TrackNames.getName(this, titleIndex);
                text = getString(R.string.listening_to, trackTitle);
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            processSuper = false;
        }
        break;
        case R.id.stop: // Stop
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processSuper = false;
            break;
        default:
            break;
        }

        // true tells the framework the item was consumed.
        return processSuper ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Despite the name, this does not look at the player's state: it is true whenever the player
     * holds this screen's playlist, whether playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {   // Returns true if we are playing the currently visible playlist
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        // Dialog 2 shows the track info; both OK and cancel clear showingTrackInfo so
        // onSaveInstanceState stops saving it as open.
        case 2: { // Track Info dialog
            // inflate the XML layout for the dialog
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // Done button
                                  @Override
                                  public void onClick(DialogInterface dialog, int whichButton)
                                  {
                                      showingTrackInfo = false;
                                  }
                              }
                    ).
                    setOnCancelListener(new DialogInterface.OnCancelListener() { // Cancel Button
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                    ).create();
        } break;
        // Dialog 3 is an indeterminate wait shown while info loads; cancelling it cancels the
        // fetch and removes the dialog so the next showDialog(3) builds a new one.
        case 3: { // Track info wait dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;

                        pendingTrackInfoItem = null;

                        removeDialog(3);
                    }
                }
            });
        } break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * onPrepareDialog runs on each showDialog, so dialog 2 is refilled from the trackInfo fields
     * and dialog 3 starts a new info fetch each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {   // Track info dialog
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider line and text only when its field is non-empty and hides all three
            // otherwise; the title always shows, using a placeholder when empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {   // Show Artist
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {   // Hide Artist
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {   // Show Album
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {   // Hide Album
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {   // Show Year
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {   // Hide Year
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {   // Show Shoutcast Status
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else
                {   // Hide Shoutcast Status Info
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {   // Show Description
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            final ScrollView finalScrollView = scrollView;
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would act on a view with no height yet.
                            finalScrollView.post(new Runnable() { @Override public void run() { finalScrollView.scrollTo(0, trackInfoScrollY); } });
                        }
                    }
                } else
                {   // Hide Description
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3)
        {   // Track info wait dialog
            AudioItem track = pendingTrackInfoItem;
            if (track != null)
            {
                // Live streams fetch stream metadata unless this uri last produced invalid info,
                // in which case the dialog is shown at once with empty stream info.
                if (track.type.isLiveStream())
                {
                    if (hasNewTrackInfo(track.uri))
                    {
                        this.pendingTrackInfoItem = track; // keep track of the playlistTrack we are getting info for

                        final AudioItem localTrack = track;
                        MetadataTask task = new MetadataTask(new Audio41019_DownloadTrackInfoListener(this, localTrack));
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                    } else
                    {   // Skip getting shoutcast info
                        showStreamTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else
                {   // PlaylistTrack is on our device but we still want to show track info about it
                    this.pendingTrackInfoItem = track; // keep track of the playlistTrack we are getting info for
                    final AudioItem localTrack = track;
                    MetadataListener receiver = new Audio41019_MetadataTrackInfoListener(this, localTrack);
                    // Non-stream tracks read tags locally: assets through an AssetFileDescriptor,
                    // other files by their uri path.
                    if (track.isAsset())
                    {   // Read the info from the asset
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        infoTask = task;

                        String filename = track.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set; e.g.
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        if (audioFolder != null && !"".equals(audioFolder))
                        {
                            filename = audioFolder + "/" + filename;
                        }
                        try
                        {   // This throws an IOException if the file is not in the assets
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e)
                        {   // Unable to get info about current playlistTrack
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio41019_TrackInfoErrorRunnable(this, localTrack));
                            }
                        }
                    } else
                    {
                        FileInfoLoader task = new FileInfoLoader(receiver);
                        infoTask = task;
                        task.execute(new String[]{track.uri}); // Read the info from the file
                    }
                }
            } else
            {   // PlaylistTrack was null - say the track info could not be had
                if (handler != null)
                {
                    handler.post(new Audio41019_UnableToGetInfoRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Both hold -1 when no sound-setting request is pending; they are set before any dialog or
     * permission request and reset on every finish or cancel path.
     */
    private int pendingPermissionRequest = -1; // sound type waiting for a permission result
    private int pendingTrackIndex = -1; // track waiting for a permission result

    /**
     * contextMenuId is the playlist index of the long-pressed row; each entry carries it as its
     * item id, and entries are only added for a valid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int contextMenuId)
    {
        if (playlist != null && playlist.isValidIndex(contextMenuId))
        {
            AudioItem track = playlist.getItem(contextMenuId);
            if (track != null)
            {   // Selected item is available - display the track name
                menu.setHeaderTitle(track.title);
                menu.add(GROUP_ID_TRACK_INFO, contextMenuId, 0, R.string.audio_context_menu_track_info);
            } else
            {   // Generic title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add set as ringtone and other context menu items (if applicable)
            if (canSetRingtone && isTelephonyPhone())
            {   // Ringtones only make sense on a phone
                menu.add(GROUP_ID_SET_RINGTONE, contextMenuId, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound)
            {   // Can set as notification sound on all devices
                menu.add(GROUP_ID_SET_NOTIFICATION_SOUND, contextMenuId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound)
            {   // Can set as alarm sound on all devices
                menu.add(GROUP_ID_SET_ALARM_SOUND, contextMenuId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack)
            {   // Can share the track
                menu.add(GROUP_ID_SHARE, contextMenuId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 has no track behind
        // it and goes to the superclass.
        int id = item.getItemId();
        if (id != -1)
        {   // We have a valid context menu id
            switch (item.getGroupId())
            {
            case GROUP_ID_TRACK_INFO: {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {   // Show info about the track
                        track.type.isLiveStream();
                        // The wait dialog is shown first; its onPrepareDialog picks up
                        // pendingTrackInfoItem and starts the fetch.
                        pendingTrackInfoItem = track;
                        showDialog(3); // show progress dialog while we get the info
                    }
                }
            }
            break;
            case GROUP_ID_SET_RINGTONE: {
                if (canSetRingtone)
                {   // Can set as ringtone
                    // With write-settings access already granted the flow moves to the
                    // storage-permission step; otherwise the user is first sent to the system
                    // settings screen, and onActivityResult resumes the flow.
                    if (canWriteSettings())
                    {   // Set the ringtone for real
                        setSoundWithPermission(REQUEST_PERMISSION_CODE_RINGTONE, id);
                    } else
                    {   // Get settings permission first
                        requestWriteSettingsPermission(REQUEST_PERMISSION_CODE_RINGTONE, id);
                    }
                }
            }
            break;
            case GROUP_ID_SET_NOTIFICATION_SOUND: {
                if (canSetNotificationSound)
                {   // Can set as notification sound
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_PERMISSION_CODE_NOTIFICATION_SOUND, id);
                    } else
                    {   // Get settings permission first
                        requestWriteSettingsPermission(REQUEST_PERMISSION_CODE_NOTIFICATION_SOUND, id);
                    }
                }
            }
            break;
            case GROUP_ID_SET_ALARM_SOUND: {
                if (canSetAlarmSound)
                {   // Can set as alarm sound
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_PERMISSION_CODE_ALARM_SOUND, id);
                    } else
                    {   // Get settings permission first
                        requestWriteSettingsPermission(REQUEST_PERMISSION_CODE_ALARM_SOUND, id);
                    }
                }
            }
            break;
            case GROUP_ID_SHARE: {   // shares the selected item
                if (canShareTrack)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(id);
                        if (track != null)
                        {
                            String text = buildShareText(track);
                            // Empty share text falls back to the TrackNames title for titleIndex.
                            if (text.length() == 0)
                            {
                                String trackTitle = TrackNames.getName(this, titleIndex);
                                text = getString(R.string.listening_to, trackTitle);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;
            case PLAY_ID_DOWNLOAD: {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    // Only remote, non-live tracks can be downloaded; the play intent built here
                    // is wrapped in a PendingIntent and handed to the cache service, to be fired
                    // once the download finishes.
                    if (track != null && track.isRemote() && !track.type.isLiveStream())
                    {   // Download the track first and play it when it's done
                        // Each PendingIntent gets its own request code from IdGenerator so a new
                        // one does not match and replace an earlier one with the same intent.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41019_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", trackTitle);
                        }

                        // Pass the playlist information to the intent so that we know what playlist
                        // to load from if the audio service isn't running.
                        Intent loadIntent = Audio41019_PlaylistManager.createLoadIntent(this, "Audio41019_playlist.json");
                        // A second PendingIntent carries the manager's load intent so the player
                        // can reload the playlist from the file if it is not already running.
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Used to play the song
                        PendingIntent pendingServiceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingServiceIntent != null)
                        {
                            // When the cache service is bound, it is called directly; otherwise it
                            // is started with a DOWNLOAD intent whose AUTOPLAY extras carry the
                            // same play PendingIntent.
                            if (cacheService != null)
                            {   // Download the file
                                cacheService.startDownload(track.uri, false, true, pendingServiceIntent);
                            } else
                            {   // Cache service not currently running - start it up
                                Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", track.uri);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", pendingServiceIntent);

                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio41019_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio41019"); // log a play event
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case CACHE_ID_DOWNLOAD: {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isRemote() && !track.type.isLiveStream())
                    {
                        // Same path as the download-and-play case but with AUTOPLAY false and no
                        // play intent, so the file is only cached.
                        if (cacheService != null)
                        {   // Download the file
                            cacheService.requestDownload(track.uri);
                        } else
                        {   // Cache service not currently running - start it up
                            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", track.uri);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
            }
            break;
            case CACHE_ID_CANCEL: {
                // Cancelling needs a bound cache service; otherwise the choice does nothing.
                if (playlist != null && cacheService != null)
                {   // Cancel the download
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                    }
                }
            }
            break;
            case PLAY_ID_STREAM: {
                playTrack(id);
                getEventName();
                getString(R.string.Audio41019_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41019"); // log a play event
            }
            break;
            case PLAY_ID_LOCAL: {
                playTrack(id);
                getEventName();
                getString(R.string.Audio41019_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio41019"); // log a play event
            }
            break;
            case PLAY_ID_PAUSE: {
                // Pause and stop are sent only when the chosen row is the current track of the
                // player's playlist, so acting on another row cannot stop what is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {   // Pause the player
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case PLAY_ID_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {   // Stop the player
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case PLAY_ID_RESET: {
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    // For the current track the player seeks to 0 and the cached progress is
                    // reset; for any other track only the cached progress is reset, which needs
                    // the cache service. Rows are redrawn when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {   // Current track is active - rewind the player
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0); // reset the position to the beginning

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(id), 0); // reset the position to the beginning
                        }
                        reset = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(id), 0); // reset the position to the beginning
                        reset = true;
                    }
                    if (reset)
                    {   // Notify the adapter that it needs to refresh
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case CACHE_ID_DELETE: {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        if (cacheService != null)
                        {   // Delete the file
                            cacheService.deleteFile(track.uri);
                        } else
                        {   // Start up the caching service and then delete the file
                            // Without a bound cache service the delete is sent as a DELETE intent
                            // to start the service.
                            Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
            }
            // Handled groups return true; unknown groups return whatever the superclass returns.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request, then checks storage permission: if missing, shows a rationale dialog or
     * asks directly, and onRequestPermissionsResult continues; if granted, sets the sound now and
     * clears the pending fields.
     */
    private void setSoundWithPermission(int permissionRequestCode, int trackIndex)
    {   // Set the sound, asking for storage permission first if needed

        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        // The android.support.v4.content.ContextCompat call is made with this activity and
        // WRITE_EXTERNAL_STORAGE, and its result is compared with PERMISSION_GRANTED.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {   // We don't have permission to write to external storage

            // Uses the sound-type code as the request code so the result callback knows which
            // sound to set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {   // We should explain why we need this permission

                showConfirmationDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionRequest was set to permissionRequestCode at
                                    // the top of this method, so the same code reaches the result
                                    // callback.
                                    ActivityCompat.requestPermissions(Audio41019.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                default: // user cancelled dialog - clean up
                                    pendingPermissionRequest = -1; // set these back so that we don't get stuck in a repeating loop
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1; // set these back so that we don't get stuck in a repeating loop
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else
            {   // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else
        {   // We already have permission - set the sound
            // Maps the request code to the RingtoneManager type; an unknown code sets nothing but
            // still clears the pending fields.
            switch (permissionRequestCode)
            {
            case REQUEST_PERMISSION_CODE_RINGTONE: {
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case REQUEST_PERMISSION_CODE_NOTIFICATION_SOUND: {
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case REQUEST_PERMISSION_CODE_ALARM_SOUND: {
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
                break;
            }
            pendingPermissionRequest = -1; // we're done
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing with back or outside touch goes to cancelListener instead.
     */
    private void showConfirmationDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {   // A confirmation dialog

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
    }

    /**
     * The callback does not carry the track, so pendingTrackIndex supplies it; an empty or denied
     * result sets nothing, and the pending fields are cleared for every code, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                      String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_PERMISSION_CODE_RINGTONE:
        case REQUEST_PERMISSION_CODE_NOTIFICATION_SOUND:
        case REQUEST_PERMISSION_CODE_ALARM_SOUND:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {   // Set the sound we were supposed to
                switch (requestCode)
                {
                case REQUEST_PERMISSION_CODE_RINGTONE: {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case REQUEST_PERMISSION_CODE_NOTIFICATION_SOUND: {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case REQUEST_PERMISSION_CODE_ALARM_SOUND: {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
                }
            }
        }
        break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1; // we're done
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package;
     * the screen returns to onActivityResult with REQUEST_PERMISSION_SETTINGS, which retries
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex)
    {   // Ask the user for the WRITE_SETTINGS permission
        pendingPermissionRequest = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        showConfirmationDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {   // Open the settings screen and let the user make the change
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.dalvitix.dev16.greekaudiobible"));
                            startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
                        }
                        break;
                        default: // user cancelled dialog - clean up
                        {
                            pendingPermissionRequest = -1; // set these back so that we don't get stuck in a repeating loop
                            pendingTrackIndex = -1;
                        }
                        break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1; // set these back so that we don't get stuck in a repeating loop
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Below API 23 there is no runtime check to make, so the result stays true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {   // Returns true if you are able to write settings to the device
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {   // Get settings permission
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Clears the fetch state, then on the main thread closes the wait dialog, fills the trackInfo
     * fields for a stream and opens dialog 2, whose onPrepareDialog shows the filled fields.
     */
    void showStreamTrackInfo(AudioItem track, ShoutcastInfo info)
    {   // This is called when the stream info has been loaded
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {   // Show the track info on the main thread
            final AudioItem localTrack = track;
            final ShoutcastInfo localInfo = info;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3); // done loading info

                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // (or null) takes the no-info path.
                    if (localInfo != null && localInfo != ShoutcastInfo.empty())
                    {
                        String EOL = System.getProperty("line.separator");
                        if (localInfo.getSongTitle().length() > 0)
                        {
                            // When the stream reports a song, the title is the track title, two
                            // blank-line separators and the song, e.g. "Station" + EOL + EOL +
                            // "Song".
                            Audio41019.this.trackInfoTitle = localTrack.title + EOL + EOL + localInfo.getSongTitle();
                        } else
                        {
                            Audio41019.this.trackInfoTitle = localTrack.title;
                        }

                        final String statusFormat =
                                "%s" + EOL +
                                        "%s" + EOL +
                                        "%s" + EOL +
                                        "%s" + EOL +
                                        "%s";
                        // Five lines: offline when status is 0 and online otherwise, then current
                        // and unique listeners, peak, maximum and bitrate, each line from a string
                        // resource.
                        Audio41019.this.trackInfoShoutcast = String.format(statusFormat,
                                getString(localInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online),
                                getString(R.string.metadata_current_listeners, localInfo.currentListeners, localInfo.uniqueListeners),
                                getString(R.string.metadata_peak_listeners, localInfo.peakListeners),
                                getString(R.string.metadata_max_listeners, localInfo.maxListeners),
                                getString(R.string.metadata_bitrate, localInfo.bitrate)
                        );
                    } else
                    {   // No stream info available
                        Audio41019.this.trackInfoTitle = localTrack.title;
                        Audio41019.this.trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections are blanked and
                    // hidden by onPrepareDialog; the description comes from the playlist item.
                    Audio41019.this.trackInfoArtist = "";
                    Audio41019.this.trackInfoAlbum = "";
                    Audio41019.this.trackInfoYear = "";

                    Audio41019.this.trackInfoDescription = localTrack.description;

                    // scroll back to the top
                    Audio41019.this.trackInfoScrollY = 0;

                    Audio41019.this.showingTrackInfo = true;

                    showDialog(2);

                    // The analytics label depends on whether this uri is the one last recorded as
                    // giving invalid info.
                    if (hasNewTrackInfo(localTrack.uri))
                    {
                        Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else
                    {
                        Analytics.logEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            }
            );
        }
    }

    /**
     * A null uri counts as having no new info; e.g. with lastBadHtml set to the uri "u", a request
     * for "u" returns false and onPrepareDialog skips the fetch.
     */
    private boolean hasNewTrackInfo(String playTrackFilename)
    {   // False if this url last returned an invalid 7.html
        return playTrackFilename != null && !playTrackFilename.equals(lastBadHtml);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen retries the storage step only if access was
        // granted and a request is still pending; otherwise the pending fields are cleared. The
        // superclass is called in every case.
        switch (requestCode)
        {
        case REQUEST_PERMISSION_SETTINGS: {
            if (canWriteSettings())
            {   // User has granted us permission - let's try to set it again
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else
            {   // Reset these temp variables
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts as a phone.
     */
    private boolean isTelephonyPhone()
    {   // Returns true if this is a phone (not WIFI only)

        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    /**
     * Requires mounted external storage, a valid track index and a non-stream track, and refuses a
     * ringtone on devices without a phone radio; each failure shows a toast, and success hands
     * track, folder and type to SetRingtoneService.
     */
    private void setSound(int trackIndex, int type)
    {   // Actually set the sound - user MUST have permissions

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {   // We actually have external storage
            if (playlist != null)
            {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {   // Streaming tracks
                        String typeName = getTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else
                    {
                        if (isTelephonyPhone() || type != RingtoneManager.TYPE_RINGTONE)
                        {   // Set the sound in a background service

                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", track);
                            ringtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else
                        {   // Don't set ringtone on WIFI-only devices
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {   // No playlist available
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {   // We don't have external storage - give up!
            String typeName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by the callers and throws
     * IllegalArgumentException for any other value.
     */
    private String getTypeName(int type)
    {   // Display name of a sound type
        String result;
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Parentheses hold whichever of album, artist and year are present, comma-separated in that
     * order; e.g. title "Psalm 1", artist "Reader", year "2001" with no album gives "Psalm 1
     * (Reader, 2001)", and a remote track then gets " " plus its uri.
     */
    private String buildShareText(AudioItem track)
    {   // Builds an audio sharing string of the following format:
        // <title> (<album>, <artist>, <year>) <url>

        String text = "";
        if (track != null)
        {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {   // Track has title

                String albumTitle = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {   // Album, artist, or year is available - title first

                    String info = trackTitle + " (";

                    // Add album
                    if (hasAlbum)
                    {
                        info += albumTitle;
                        if (hasArtist)
                        {
                            info += ", " + artist;
                        }
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    } else if (hasArtist)
                    {   // Add artist
                        info += artist;
                        if (hasYear)
                        {
                            info += ", " + year;
                        }
                    } else if (hasYear)
                    {   // Use year
                        info += year;
                    }
                    trackTitle = info + ")";
                }

                if (track.isRemote())
                {   // Add the URL of the audio track
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += track.uri;
                }
                text = trackTitle;
            } else
            {   // Track is an unnamed audio playlistTrack with a url
                String url = track.uri;
                if (url != null && url.length() > 0)
                {
                    text = track.uri;
                }
            }
        }

        // Return the formatted string
        return getString(R.string.listening_to, text);
    }

    // Used to start the playback service for real
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceRef read; if that yields null,
            // the null checks below skip the playlist work.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Now update the UI
            updatePlaybackUi();

            // A paused player on this playlist restarts the time blinking, since the freshly bound
            // screen would otherwise show a still time.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {   // Show pause state
                if (progressTimer != null)
                {
                    progressTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A player with a non-empty list matching this screen's playlist keeps its own
                // copy, and the screen adopts it so both share one object; an empty or missing
                // list is replaced with the screen's; a different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {   // We already have a playlist in the AudioService
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {   // Use the service's copy of the playlist
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {   // We need to set the playlist in the audio service (coming back from another activity)
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play from the intent wins over autoPlayPending; both are cleared after use
                // so reconnects do not replay them.
                if (autoPlayTrack >= 0)
                {   // We need to play the selected track
                    playTrack(autoPlayTrack); // Play the track when the activity starts
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The buttons reflect the stored modes once the player is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private boolean serviceBound = false; // true when audioConnection is currently bound to audioService.
    private boolean bindPending = false; // if we are currently binding audio connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // After binding, the cache service first selects the shared cache file, then merges
            // this screen's own cache file into it; the merge relies on the selection made first.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            if (cacheService != null)
            {
                // Select file
                cacheService.selectFile("audio_cache.dat");

                // Load settings from the cache file
                cacheService.loadAndMerge("Audio41019" + "_cache.dat");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing the bound flag keeps onStop from unbinding a connection that is gone.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play gives the player the playlist and starts the playlist's current track from
            // position 0; no intent is sent while the player is not connected.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist); // make sure the audio service has a reference to the playlist
                    audioService.startPosition = 0; // always start from the beginning

                    // Send an intent to play the media
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = 0;
                    if (playlist != null)
                    {
                        playIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", playIndex);
                    startIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getString(R.string.Audio41019_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio41019"); // log a play event
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev)
            {   // Skip to the previous file
                // When the player is on this playlist, previous and next go to it as intents;
                // otherwise only the screen's selection moves and the rows are redrawn, without
                // starting playback.
                if (isCurrentPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else
                {   // Move backward in the old playlist
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next)
            {   // Skip to the next file
                if (isCurrentPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                {   // Move forward in the old playlist
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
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
                default:
                    break;
                }
            }
        }
    }

    /**
     * Looked up lazily and kept, so both onCreate and updatePlayPauseButtons can fill them.
     */
    private ImageButton playButton, pauseButton;

    // Blinks the current time while playback is paused
    private BlinkTimer progressTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        if (timeVisible)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        timeVisible = !timeVisible;
                    }
                }
            }
    );

    /**
     * Expanding the refresh item shows its spinner; with no menu yet, startProgressWhenReady
     * defers the start to onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {   // Shows the refresh progress if we have the menu item

        // If the menu item isn't instantiated yet, start the spinner once it is.

        if (refreshMenuItem != null)
        {
            // The android.support.v4.view.MenuItemCompat.expandActionView call receives the refresh menu item here.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem); // start it now
            startProgressWhenReady = false;
        } else
        {   // We're not ready to start the spinner
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner()
    {   // Hides the refresh progress

        if (refreshMenuItem != null)
        {
            // The android.support.v4.view.MenuItemCompat.collapseActionView call receives the refresh menu item here; the
            // pending flag is cleared either way.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false; // done
    }

    /**
     * Cached views filled lazily by the setters and updatePlaybackUi; onStop clears seekBar and
     * trackTitleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;

    /**
     * Reads the position once, updates seek bar and time, and reposts itself one second later
     * while the player reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int seekPos = audioService.getPosition();
                // -1 means the player has no position; ProgressBar clamps the progress to its
                // minimum and the label shows "0:00".
                if (seekPos != -1)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                } else
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {   // Reschedule update as long as we are playing
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on each call, then shows either the idle state (player absent or
     * on another playlist) or the player's duration, position, title and play state, and installs
     * the drag listener.
     */
    private void updatePlaybackUi()
    {   // Set up the player UI to show the current track info

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isCurrentPlaylistPlaying())
            {   // No current playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideNowPlayingTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {   // Update the table data
                    adapter.notifyDataSetChanged();
                }
            } else
            {   // We have a current playlist
                seekBar.setEnabled(true);

                // With a track loaded the seek bar's maximum becomes the duration, so position
                // broadcasts and drags share one scale.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing is shown yet, including the "no
                    // track" text, so an error or blank title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {   // Update with the current track name
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the position of the slider
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set the duration of the track
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown and shows as "0:00".
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    } else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {   // Set up the timer
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else
                {   // No active track
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on each call; only user drags seek, and only while
                // the player is on this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {   // The user dragged the time slider to a new position
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });
                // Update the playPause button
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * maxAge is in milliseconds; e.g. 86,400,000 for one day. The answer arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {   // Load the playlist
        Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.action.LOAD", null, this, Audio41019_PlaylistManager.class);

        // Use the maximum age to determine if we have to download a new copy of the playlist
        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41019" + "_playlist.json");
        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * The manager saves whatever sits in its shared current-playlist slot, so the slot is set to
     * this screen's playlist before the service starts.
     */
    private void savePlaylist()
    {   // Save the playlist
        Intent serviceIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio41019.PlaylistManager.action.SAVE", null, this, Audio41019_PlaylistManager.class);

        serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio41019" + "_playlist.json");
        Audio41019_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Blink phase read and flipped by progressTimer's runnable.
     */
    private boolean timeVisible;

    private void updatePlayPauseButtons(boolean playing)
    {   // Update the play and pause buttons based on "playing"
        // The pause button shows only when playing is true and the player is on this playlist; in
        // every other case the play button shows, so exactly one of the two is visible when both
        // exist.
        boolean isCurrent = playing && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {   // If playing, hide the play button so that you can see the pause button
            if (isCurrent)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {   // If not playing, hide the pause button
            if (isCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // Turning shuffle on only changes the tint to primaryColor; turning it off also resets
            // the drawable and tints with secondaryColor.
            switch (playMode)
            {
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            // Each repeat mode picks its icon (a separate one-track icon for ONE_TRACK) and a
            // tint: primaryColor when repeating, secondaryColor when off.
            switch (repeatMode)
            {
            case ALL_TRACKS:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * One Toast object is reused, so a new message replaces the text of the one on screen instead
     * of queueing another toast; empty or null text shows nothing.
     */
    private Toast toast = null;

    private void showToast(String text)
    {   // Shows a toast with a message
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look up their view once and then write to it; a layout without the view
     * makes them no-ops.
     */
    private void setTotalTime(String value)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    /**
     * Mirrors the title text even when the title view is missing; other methods compare it with
     * the "no track" string, and it is saved across rotation.
     */
    private String statusText;

    private void setTrackTitle(String value)
    {
        statusText = value;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(value);
        }
    }

    /**
     * The timer is stopped only once currentTimeView has been looked up, and the time is left
     * visible so a stop does not leave it hidden mid-blink.
     */
    private void hideNowPlayingTitle()
    {   // Stops the blinking and leaves the current time visible
        if (progressTimer != null)
        {
            if (currentTimeView != null)
            {
                progressTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks each playlist track's cache record against the files on disk and the player's state
     * in the background, then redraws the list on the main thread when any record changed;
     * activity must be assigned before execute, since doInBackground reads it without a null
     * check.
     */
    private final class CacheSyncTask extends AsyncTask
    {
        Audio41019 activity; // activity that will be sync'd

        @Override
        protected void onPostExecute(Object result)
        {
            // The Boolean comes from doInBackground; a cancelled task or an unchanged cache skips
            // the redraw.
            Boolean updated = (Boolean)result; // true if any cache state changed
            if (!isCancelled() && updated)
            {
                RecyclerView list = activity.recyclerView;
                if (list != null)
                {
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            // The work needs both a playlist and a bound cache service; with either missing, false
            // is returned.
            if (playlist != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // Now, go through each playlistTrack and make sure the cache information is up-to-date.
                if (activity.audioService != null)
                {   // Audio service is available
                    // serviceTrack is a placeholder when the player holds another list; every
                    // state change below is also gated on same, so no track of this list is
                    // treated as playing in that case.
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceTrack = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String key = track.uri;
                            boolean playing = track.isSameAs(serviceTrack);
                            if (activity.cacheService.isReady(key))
                            {   // We're tracking this playlistTrack
                                CacheItem item = activity.cacheService.getItem(key);
                                // A record marked downloaded is cleared when caching is off, its
                                // file name is empty, or the file is missing; e.g. a file deleted
                                // outside the app turns the record back to not downloaded.
                                if (item.downloaded)
                                {   // Persistent - verify the file is still there
                                    boolean downloaded = false;
                                    if (cachingEnabled && activity.cacheService != null)
                                    {
                                        if (item.fileName != null && item.fileName.length() > 0)
                                        {
                                            String tempPath = activity.cacheService.getPath(item.fileName);
                                            File f = new File(tempPath);
                                            downloaded = f.exists();
                                        }
                                    }
                                    if (!downloaded)
                                    {
                                        activity.cacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) // we downloaded the file
                                {   // Verify the file
                                    boolean downloaded = false;
                                    if (cachingEnabled && activity.cacheService != null)
                                    {
                                        if (item.fileName != null && item.fileName.length() > 0)
                                        {
                                            String tempPath = activity.cacheService.getPath(item.fileName);
                                            File f = new File(tempPath);
                                            downloaded = f.exists();
                                        }
                                    }
                                    if (downloaded)
                                    {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else
                                    {   // Set back to NONE to indicate it's not there
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued remote non-live tracks are
                                // requested again; a record left PLAYING or STREAMING for a track
                                // that is no longer the player's current one becomes STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {   // Request downloads that are queued
                                    if (track.isRemote() && !track.type.isLiveStream())
                                    {
                                        activity.cacheService.requestDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {   // The track was playing
                                    if (!same || !playing)
                                    {   // Something else is playing now - reset the state
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The player's current track gets STREAMING, PLAYING or PAUSED from
                            // the player; a stopped player skips to the next track without
                            // counting a change.
                            if (same && playing)
                            {   // Indicate that we are either PLAYING, PAUSED, or STREAMING
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                } else
                                {   // STOPPED - nothing to set
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else
                {   // No audio service
                    // Without a player, only the file checks run; play states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String key = track.uri;
                            if (activity.cacheService.isReady(key))
                            {   // We're tracking this playlistTrack
                                CacheItem item = activity.cacheService.getItem(key);
                                if (item.downloaded)
                                {   // Persistent - verify the file is still there
                                    boolean downloaded = false;
                                    if (cachingEnabled && activity.cacheService != null)
                                    {
                                        if (item.fileName != null && item.fileName.length() > 0)
                                        {
                                            String tempPath = activity.cacheService.getPath(item.fileName);
                                            File f = new File(tempPath);
                                            downloaded = f.exists();
                                        }
                                    }
                                    if (!downloaded)
                                    {
                                        activity.cacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) // we downloaded the file
                                {   // Verify the file
                                    boolean downloaded = false;
                                    if (cachingEnabled && activity.cacheService != null)
                                    {
                                        if (item.fileName != null && item.fileName.length() > 0)
                                        {
                                            String tempPath = activity.cacheService.getPath(item.fileName);
                                            File f = new File(tempPath);
                                            downloaded = f.exists();
                                        }
                                    }
                                    if (downloaded)
                                    {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else
                                    {   // Set back to NONE to indicate it's not there
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
            }
            // The boxed result is unboxed in onPostExecute.
            return new Boolean(updated);
        }
    }
}
