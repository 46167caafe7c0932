/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a music-controls bar with play, pause,
 * previous, next, shuffle and repeat, and a per-row context menu for sharing, track info,
 * downloads and setting ringtone, notification or alarm sounds. The playlist is either built
 * directly from the Audio239634 resource arrays in onCreate or obtained from
 * Audio239634_PlaylistManager, which answers load, expand and save intents with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and
 * registers the three receivers, and onStop unbinds and unregisters them. Playback commands go to
 * AudioService as intents, while its state, position and title come back through
 * AudioServiceReceiver; shuffle and repeat modes are kept in a named SharedPreferences file and
 * reread through getShuffleMode and getRepeatMode. Permission and track-info flows span several
 * callbacks and carry their state in the pendingType, pendingIndex and pendingItem fields.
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

import com.dalvitix.dev16.greekaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev16.greekaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio239634 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * The field is static, so one helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Asks the shared helper whether this activity is enabled, passing the activity and the fixed
     * key "none".
     */
    @Override protected final boolean isActivityEnabled() { return helper.isEnabled(this, "none"); }

    // used to retain music control color across activity recreation
    private int controlsBackground;

    /** Receive broadcasts from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts arrive only while the receiver is registered, between onStart and onStop.
         * Everything is dropped unless isPlayingPlaylist holds, so nothing is handled before
         * onServiceConnected has set audioService, and the first UI state comes from
         * updateControls rather than from these broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts for another playlist
            if ( ! isPlayingPlaylist())
                return;

            // The state arrives as the name of a PlaybackState constant; valueOf throws if the
            // extra is missing or names no constant, so AudioService has to send one of its own
            // enum names here.
            if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast after a restart looks the
                        // view up again before moving it back to the start.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Resets the elapsed time and shows the play button; startBlink then
                        // starts the timer that toggles the elapsed-time view, which only happens
                        // once setCurrentTime has found currentTimeView.
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlink();

                        // clear the title unless it already shows that no track is playing
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    // Preparing shows the service's now-playing text early and shows the pause
                    // button, because updatePlayButtons(true) hides play whenever the service
                    // holds this playlist.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        startBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // updateControls rereads duration and position from the service and schedules
                    // progressRunnable, which keeps the seek bar moving once per second while
                    // isPlaying stays true.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        startBlink();
                        break;
                    // Pausing shows the play button and stops the blink timer; the seek bar keeps
                    // its last position because nothing here resets it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.stop();
                        break;
                    default:
                        break;
                }

                // update play state of items in playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every handled state change redraws all rows so each can show the new play state;
                // recyclerView is dereferenced directly, relying on onCreate having assigned it.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The service's seek position goes straight into the seek bar, whose maximum
                // updateControls set from getDuration, so both values must use the same unit;
                // TimeFormat turns the same value into the elapsed-time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is Stopped and the title no longer shows no_track, matching the Stopped
                // case above; for example, a stopped service that still reports "Track 5" leaves
                // the title empty instead.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTitleText(nowPlaying);
            }

            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and stays until a later state or now-playing
                // broadcast overwrites it; a missing message changes nothing.
                String msg = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTitleText(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the lowercase key "audio_event" from the activity type string.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /** Audio service interface object. */
    private AudioService audioService;

    /** Audio cache service interface object. */
    private AudioCacheService cacheService;

    /** Receive broadcasts from AudioService. */
    private AudioServiceReceiver serviceReceiver;

    /** Receiver for ringtone set broadcasts. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receiver for playlist manager broadcasts. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Current playlist index. */
    int trackIndex = -1;

    /** Reference to the playlist. */
    private Playlist playlist;

    /** Sound type waiting for a permission. */
    private int pendingType = -1;

    /** Track item index waiting for a permission. */
    private int pendingIndex = -1;

    /** Text showing title and artist. */
    private TextView titleView;

    /** SeekBar to set current position in track being played. */
    private SeekBar seekBar;

    /** Text showing the current playback time. */
    private TextView currentTimeView;

    /** Text showing the total playback time. */
    private TextView totalTimeView;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /** Current player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Short-lived toast message. */
    private Toast toast = null;

    /**
     * Assigned in onCreate; playTrack, onServiceConnected and the receivers call getAdapter on it
     * without a null check, so those paths must only run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Both colors start at the same value and are replaced by tintControls; activeColor tints the
     * buttons, title, times and the "on" shuffle and repeat states, inactiveColor the "off"
     * states.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /** True if service connection has been established. */
    private boolean serviceBound = false;

    /** True if service connection has been requested. */
    private boolean bindRequested = false;

    // local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // defer playing first track until player connects to activity
    private boolean playFirstPending;

    /** False to show list and play controls,
     *  true to show track info.*/
    boolean showingTrackInfo;

    /** Track info view. */
    private View trackInfoView;

    /** Title text in track info dialog. */
    String trackInfoTitle;

    /** Album text in track info dialog. */
    String trackInfoAlbum;

    /** Artist text in track info dialog. */
    String trackInfoArtist;

    /** Year text in track info dialog. */
    String trackInfoYear;

    /** Shoutcast text in track info dialog. */
    String trackInfoShoutcast;

    /** Description text in track info dialog. */
    String trackInfoDescription;

    /** Last scroll position in track info dialog. */
    int trackInfoScrollY;

    /** Audio item for which track info is pending. */
    AudioItem pendingItem;

    /** Task for loading track info. */
    TrackInfoTask infoTask;

    /** Loader for track information. */
    private TrackInfoTask trackInfoLoader;

    /** Progress item in option menu. */
    private MenuItem refreshItem;

    /** True if progress indicator is waiting to be started. */
    private boolean progressPending;

    /** True if app bar needs to show refresh action. */
    private boolean needRefreshAction;

    // status line text, saved so it can be restored
    private String statusText;

    /**
     * These private flags decide which sound entries onCreateItemContextMenu adds and which of
     * menu groups 1 to 3 onContextItemSelected acts on; the ringtone entry additionally requires
     * hasPhone.
     */
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;

    /**
     * Gates the context-menu share entry and group 4; showShareAction below separately controls
     * the app-bar share button.
     */
    private boolean showShareItem = true;

    /** True if share action will be shown in the app bar. */
    private boolean showShareAction = true;

    // used to save index of track to play when service is bound
    private int autoPlayTrack = -1;

    // display rotation when the activity was created
    private int rotation = -1;

    /**
     * Toggled by the blinkTimer runnable; its value at each tick decides whether the elapsed time
     * is shown or hidden on that tick.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from loadTrackInfo and onPrepareDialog run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the elapsed-time view: starting from blinkOn false, the first tick hides it
     * and sets blinkOn true, the second shows it and sets it false, and so on. Ticks do nothing
     * until setCurrentTime has found currentTimeView.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Receiver for Ringtone Service broadcasts.
     */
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
     * Receiver for Playlist Manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies: LOADED and EXPANDED swap in the new playlist and
         * resync the service, NOT_LOADED falls back to expanding from resources, and an ERROR for
         * expansion ends the progress indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed against the old playlist before the swap; it is true when the service has
            // no playlist yet or holds the same playlist, and decides whether the service is
            // pointed at the new object below.
            if ("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // save playlist mode properties
                RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the swap and written onto the loaded
                // playlist, so a cached playlist saved with other modes does not override the
                // user's current choice.
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static getter rather than the
                // intent; null means nothing usable arrived and the screen is left as it was.
                Playlist loadedPlaylist = Audio239634_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {

                    // update playlist reference with loaded playlist
                    playlist = loadedPlaylist;

                    // restore playlist mode properties
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update current track to match what is playing in audio service
                    syncServicePlaylist(playlist);

                    // refreshList creates or rebinds the adapter, restores the saved scroll
                    // position and may start a pending autoplay, so it runs after the playlist
                    // field and the service sync are updated.
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save updated playlist to cache
                    savePlaylist();

                    // update audio service if necessary
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // enable/disable controls based on current playlist
                    updateControls();
                    // Keeps the blink timer stopped when the service is paused on this playlist,
                    // matching how the Paused broadcast leaves it.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.stop();
                    }
                }
            }

            else if ("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // load failed - expand playlist
                expandPlaylist();
            }

            else if ("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED except that the playlist is not saved again here, because
                // expandPlaylist asked the manager to save after expanding.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // save playlist mode properties
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The expanded playlist comes through the same static getter as a loaded one.
                Playlist loadedPlaylist = Audio239634_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {

                    // update playlist reference with expanded playlist
                    playlist = loadedPlaylist;

                    // restore playlist mode properties
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // update audio service if necessary
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so every EXPANDED broadcast clears the
                // spinner started by expandPlaylist.
                stopProgress();
            }

            else if ("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The failing step arrives as a PlaylistStatus name; valueOf throws on a name that
                // is not a constant.
                String statusName = intent.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only ERROR_EXPANDING stops progress, since expansion is the only operation
                    // in this class that starts the spinner.
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Give the audio service the new playlist, keeping the current track of the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a playlist. When the service holds no playlist
        // yet, the index and state reconciliation is skipped and the new playlist is handed over
        // as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The current index is recomputed only when the service holds a different playlist
                // object that still isSamePlaylist the new one; if it holds the same object, the index is
                // already right.
                if (!servicePlaylist.equals(playlist)) {
                    // The equals test above uses the field, and both receiver callers assign
                    // newPlaylist to it first, so it compares the service's object with the new
                    // one. A service playing an unrelated playlist keeps it, because this return
                    // skips setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service playlist's own current index is trusted only when it still
                    // points at the service's current item; otherwise that item is looked up in
                    // the new playlist, first by indexOf and then by uri. For example, if the
                    // service plays "b.mp3" and that track moved from position 1 to position 3,
                    // updatedIndex becomes 3.
                    int updatedIndex = servicePlaylist.getCurrentIndex();
                    if (updatedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(updatedIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            updatedIndex = newPlaylist.indexOf(serviceItem);
                            if (updatedIndex == -1)
                                updatedIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else
                            updatedIndex = -1;
                    }
                    // An index of -1, from a failed lookup or from no current item, leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(updatedIndex))
                        newPlaylist.setCurrentIndex(updatedIndex);
                }
                // Copies the service's state onto the new playlist so rows drawn from it show the
                // right play state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Both the LOADED and EXPANDED paths end with the service holding the new object and
            // startPosition reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** Connect to audio service. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs after bindService from onStart or playTrack. The binder is this app's
        // ServiceBinder, whose serviceRef.get() may yield null, and the checks below allow for
        // that.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // update player buttons
            updateControls();

            // updateControls has already refreshed the UI; a service paused on this playlist keeps
            // the blink timer stopped.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.stop();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays the same playlist, its object is adopted so
                    // the activity sees the service's current index and order, and the adapter is
                    // pointed at it. A service with some other non-empty playlist is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use service playlist for playlist isSamePlaylist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist without autoplay.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the AutoPlayTrack intent extra wins over
                // playFirstPending; both are cleared once used so a later reconnect does not
                // replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // state may have changed while waiting to bind service
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old object until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    /** Connect to cache service. */
    private boolean cacheBound;
    /**
     * Bound together with playbackConnection in onStart and unbound with it in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            if (cacheService != null) {
                // On connect, the cache service is pointed at "audio_cache.dat" and asked to load
                // and merge this activity's own cache file into it.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio239634_cache.dat");
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Set from Playlist.isExpandable over the track types and files arrays, or restored from saved
     * state; when true the playlist goes through the manager, onStop saves it and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Check if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        // False whenever the service or the playlist is missing; otherwise Playlist.isSamePlaylist
        // decides.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Show context menu for selected playlist item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // context menu ignored for invalid index
        if (playlist != null && playlist.isValidIndex(position)) {
            // The row position is stored as each entry's item id and the group id names the
            // action, which is how onContextItemSelected gets both back.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // track info title always available for valid item
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs phone hardware, since setSound refuses ringtones on phoneless
            // devices.
            if (showRingtoneItem && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Perform action associated with selected context menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem selectedItem) {
        // The item id carries the playlist position and an id of -1 is passed to the superclass.
        // Groups 11 to 19 are not added by onCreateItemContextMenu, so any menu using them has to
        // encode the position in the item id the same way.
        int selectedIndex = selectedItem.getItemId();
        if (selectedIndex == -1)
            return super.onContextItemSelected(selectedItem);

        int groupId = selectedItem.getGroupId();
        switch (groupId) {
            case 1: // ringtone
                // The sound groups first need system-settings write access: if it is granted,
                // checkStoragePermission continues; otherwise checkSettingsPermission opens the
                // settings screen and onActivityResult resumes with the storage check. For
                // example, a notification request on a device that can already write settings goes
                // straight to checkStoragePermission(2, position).
                if (showRingtoneItem) {
                    if (canWriteSettings())
                        checkStoragePermission(1, selectedIndex);
                    else
                        checkSettingsPermission(1, selectedIndex);
                }
                break;

            case 2: // notification
                if (showNotificationItem) {
                    if (canWriteSettings())
                        checkStoragePermission(2, selectedIndex);
                    else
                        checkSettingsPermission(2, selectedIndex);
                }
                break;

            case 3: // alarm
                if (showAlarmItem) {
                    if (canWriteSettings())
                        checkStoragePermission(3, selectedIndex);
                    else
                        checkSettingsPermission(3, selectedIndex);
                }
                break;

            case 4: // share
                // The share text is built from the tapped row by getNowPlayingText and sent as
                // plain text through ACTION_SEND; a missing playlist or item shows an error toast
                // and sends nothing.
                if (showShareItem) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(selectedIndex);
                        if (selectedAudioItem != null) {
                            String nowPlaying = getNowPlayingText(selectedAudioItem);

                            String shareText = nowPlaying.length() == 0 ?
                                    getString(R.string.listening_to, TrackNames.getName(this, trackIndex)) :
                                    nowPlaying;
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Parks the item and opens progress dialog 3; onPrepareDialog(3) starts the loader
            // that matches pendingItem.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Only items with a source that are not live streams qualify. The PLAY intent is not
            // started now: it is wrapped in a PendingIntent that the cache service receives with
            // the download, and it carries the playlist id, the manager's action prefix and a
            // second PendingIntent that reloads Audio239634_playlist.json.
            case 11: // download and play item
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.hasSource() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents whose intents differ only in extras would otherwise match
                        // and replace each other.
                        final int requestCode = IdGenerator.next();

                        final Playlist savePlaylist = playlist;
                        String title = audioItem.title;
                        final Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
                        if (savePlaylist != null)
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", savePlaylist.id);

                        playIntent.putExtra(
                                "com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio239634_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty())
                            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);

                        // intent to reload the playlist before playing
                        Intent loadIntent = Audio239634_PlaylistManager.createLoadIntent(this,
                                "Audio239634_playlist.json");
                        // The load intent is wrapped with its own request code so it stays
                        // separate from the play PendingIntent.
                        playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // played after the download finishes
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // use cache service to download file and autoplay after download
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise an explicit
                            // DOWNLOAD intent carries the same uri, autoplay flag and
                            // PendingIntent to AudioCacheService through startService.
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            else {
                                Intent downloadIntent =
                                        new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            eventName(); getString(R.string.Audio239634_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio239634");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same two routes as the previous group, but without autoplay or a play intent.
            case 12: // download item
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null && item.hasSource() && !item.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.requestDownload(item.uri);

                        else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            // Cancelling needs a bound cache service; there is no intent route, so nothing happens
            // while it is unbound.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;

            // Groups 14 and 15 both start the tapped track through playTrack and log the same play
            // event.
            case 14: // autoplay
                playTrack(selectedIndex);
                eventName(); getString(R.string.Audio239634_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239634");
                break;

            case 15: // play
                playTrack(selectedIndex);
                eventName(); getString(R.string.Audio239634_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio239634");
                break;
            // Acts only when the service holds this playlist and the position is valid; the pause
            // intent itself carries no track index.
            case 16: // pause item (if it is the active item)
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(selectedIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            // Same guard as pause; the stop intent likewise names no track.
            case 17: // stop item (if it is the active item)
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(selectedIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets the stored progress for the row's uri to 0 in the cache service, and when the
            // service holds this playlist also seeks its player to 0. The list is redrawn only if
            // a cache entry was changed, so without a bound cache service only the seek happens.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean isActiveItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(selectedIndex);
                    boolean updated = false;
                    if (isActiveItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // update cache progress if present
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            updated = true;
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file for the row's uri, directly or through a DELETE intent when
            // the cache service is not bound.
            case 19: // delete local file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        if (cacheService != null)
                            cacheService.deleteFile(item.uri);
                        else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Other groups are left to the superclass.
            default:
                return super.onContextItemSelected(selectedItem);
        }
        // Every handled group reports the item as consumed, even when its guard skipped the
        // action.
        return true;
    }

    /**
     * Ask for storage permission before setting a sound.
     */
    private void checkStoragePermission(int types, int _index) {
        // save parameters for permission request callback
        pendingType = types;
        // The permission result arrives later in onRequestPermissionsResult, so the request is
        // parked in these fields; the sound type (1 ringtone, 2 notification, 3 alarm) doubles as
        // the request code so the result can be mapped back.
        pendingIndex = _index;

        // storage permission is needed to save ringtone
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the permission is requested only after the user accepts the
            // dialog; the other button or cancelling drops the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain why storage permission is needed
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // cancel ringtone set request
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // continue with storage permission request
                            ActivityCompat.requestPermissions(Audio239634.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // cancel ringtone set request
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
            }
            else {
                // no explanation needed, request storage permission now
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        types);
            }
        }
        else {
            // The permission is already held, so the parked values, which equal the arguments, are
            // acted on at once and then cleared.
            switch (pendingType) {
                case 1:
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Menu group 3 (alarm) maps to the alarm sound type. getSoundName accepts only
                    // the three RingtoneManager types, and throws for any other value.
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // clear ringtone set parameters
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Show permission dialog.
     */
    private void showPermissionDialog(String message,
                          DialogInterface.OnClickListener clickListener,
                          DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by its which argument;
        // dismissing with back goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Handle external storage permission request result.
     */
    @Override
    public void onRequestPermissionsResult(int req,
                                           String[] permissions,
                                           int[] grantResults) {
        // req is the sound type that was passed as request code.
        switch (req) {
            case 1: {
                // An empty grantResults array, as when the request is interrupted, is treated like
                // a refusal and no sound is set.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, start ringtone service
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 is the alarm group and becomes the alarm sound type, matching
                    // checkStoragePermission.
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(req, permissions, grantResults);
                break;
        }

        // The parked request is cleared after every result, granted or not, including request
        // codes handled by the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Ask the user to allow writing system settings.
     */
    private void checkSettingsPermission(int type, int _index) {
        // Parks the request as checkStoragePermission does; accepting opens the system
        // write-settings screen and onActivityResult picks the flow back up.
        pendingType = type;
        pendingIndex = _index;

        showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancel sound set request
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // launch write settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.dalvitix.dev16.greekaudiobible"));
                        // Request code 50 is what onActivityResult matches to resume the parked
                        // request.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // cancel ringtone set request
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Check if settings can be written.
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so it reports true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Show the track info dialog with loaded shoutcast metadata.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // track info no longer pending
        infoTask = null;
        // Clearing infoTask and pendingItem first means a later onDestroy or spinner cancel does
        // not act on a finished task, and onSaveInstanceState no longer saves the item.
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to handler so it runs on the main thread whatever thread
            // called this method.
            handler.post(new Runnable() {
                @Override public void run() {
                    // dismiss the progress dialog
                    removeDialog(3);

                    // receiving ShoutcastInfo.empty() means that html was invalid
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String DELIM = System.getProperty("line.separator");
                        // The song title goes two line breaks below the item title; for example
                        // "Station" and "Song" give "Station", an empty line, then "Song".
                        String genre = info.getSongTitle();
                        if (genre.length() > 0)
                            trackInfoTitle = item.title + DELIM + DELIM + genre;
                        else
                            trackInfoTitle = item.title;
                        // A nonzero status selects the online text, followed by lines for current
                        // and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + DELIM +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + DELIM +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + DELIM +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + DELIM +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for items shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // show track info
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once through onCreateDialog and refills its
                    // views through onPrepareDialog on each display.
                    showDialog(2);

                    if (isNewHtml(item.uri))
                        Analytics.logAction("Audio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logAction("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    // cached invalid track info html
    volatile String lastBadHtml;

    /**
     * Check if html is different from cached invalid html.
     */
    private boolean isNewHtml(String newHtml) {
        // False for a null uri; while lastBadHtml is null every non-null uri counts as new. The
        // field is volatile, so a value written on another thread is seen here.
        return newHtml != null && ! newHtml.equals(lastBadHtml);
    }

    /**
     * Create the track info and progress dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Dialog 2 shows track info; its OK button and cancelling both clear showingTrackInfo,
            // which onSaveInstanceState stores so a recreated activity knows whether to show it
            // again.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // text and scroll views inside the dialog.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Dialog 3 is the indeterminate spinner shown while a track-info loader runs.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the spinner stops the loader and removes the dialog so the next
                // request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // cancel any active info task
                        if (infoTask != null) {
                            // The task is cancelled with interrupt allowed.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            // Other dialog ids are left to the superclass.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Set track info in dialog, or start loading it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Fills dialog 2 only while showingTrackInfo is set. Each optional section, namely
                // artist, album, year, stream metadata and description, shows its heading, divider
                // and text when its string is non-empty and hides all three with GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    // set track title
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A null or empty title shows the track_has_no_title text instead.
                    if (titleTextView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        else
                            titleTextView.setText(trackInfoTitle);
                    }

                    // show artist if available
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    // show album if available
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    // show year if available
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    // shoutcast info
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // scroll to last known position
                            ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                final ScrollView scrollView = scrollview;
                                // The scroll is posted so it runs after the description has been
                                // laid out; trackInfoScrollY comes from saved state, or 0 as set
                                // in loadTrackInfo.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // A local copy is used because the branches below reset the field on failure while
                // still needing the item.
                final AudioItem pendingItem = this.pendingItem;

                if (pendingItem != null) {

                    // Streams fetch their metadata with MetadataTask unless isNewHtml rejects the
                    // uri, because it is null or equals lastBadHtml, in which case the dialog is
                    // shown at once with empty metadata.
                    if (pendingItem.type.isLiveStream()) {
                        // stream track info

                        if (isNewHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            MetadataTask.LoadListener listener = new Audio239634_DownloadTrackInfoListener(this, pendingItem);
                            MetadataTask shoutcastTask = new MetadataTask(listener);
                            infoTask = shoutcastTask;

                            shoutcastTask.execute(pendingItem.uri);
                        }
                        else
                            loadTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                    else {
                        // show local file track info
                        this.pendingItem = pendingItem;

                        // Local items read their tags through a listener tied to this activity and
                        // item; assets go through AssetInfoTask with an opened descriptor,
                        // anything else through FileInfoLoader with the uri.
                        MetadataListener listener = new Audio239634_MetadataTrackInfoListener(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            // read tags from the asset file
                            final String path;
                            // The asset path is the playlist folder plus the uri, or the uri alone
                            // when there is no folder; for example folder "tracks" and uri "a.mp3"
                            // give "tracks/a.mp3".
                            String item = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder == null || "".equals(folder))
                                path = item;
                            else
                                path = folder + "/" + item;

                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            AssetFileDescriptor descriptor = null;
                            // openFd fails for missing assets and for assets stored compressed in
                            // the package; the failure clears the pending state, posts the error
                            // runnable and leaves the switch without starting a task.
                            try {
                                descriptor = getAssets().openFd(path);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // track info no longer pending
                                infoTask = null;
                                this.pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio239634_TrackInfoErrorRunnable(this, pendingItem));
                                }

                                break;
                            }
                            assetTask.execute(descriptor);
                        }
                        else {
                            // read tags from the file
                            FileInfoLoader fileTask = new FileInfoLoader(listener);
                            infoTask = fileTask;
                            fileTask.execute(pendingItem.uri);
                        }
                    }
                }
                else {
                    // Without a pending item, for instance when the dialog is recreated without
                    // one, a runnable reporting that no info is available is posted.
                    if (handler != null) {
                        handler.post(new Audio239634_UnableToGetInfoRunnable(this));
                    }

                    Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Continue a sound set request after returning from the write settings screen.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from checkSettingsPermission. If writing is now allowed and a
        // request is still parked, the flow continues with the storage check; if writing is still
        // denied the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    checkStoragePermission(pendingType, pendingIndex);
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return true if phone hardware is present.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Reports a phone when no TelephonyManager is returned, and otherwise unless the phone
        // type is PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Start setting the selected audio item as a sound.
     */
    private void setSound(int index, int type) {
        // Setting a sound needs mounted external storage; without it the toast names the sound
        // type through getSoundName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                // isValidIndex keeps an out-of-range position from reaching getItem.
                AudioItem _item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                // Live streams, and ringtones on phoneless devices, are refused with a toast;
                // other items go to SetRingtoneService with the item, the playlist folder and the
                // RingtoneManager type.
                if (_item != null) {
                    // unable to set sound from live stream
                    if (_item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // unable to set ringtone on phoneless devices
                    if (! hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                    serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", _item);
                    serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

                    // SetRingtoneReceiver is registered in onStart for this service's RINGTONE_SET
                    // and ERROR broadcasts.
                    startService(serviceIntent);

                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the localized name of the sound to set.
     *
     * Possible values are alarm, ringtone, or notification.
     */
    private String getSoundName(int type) {
        // The RingtoneManager types follow the values passed to setSound. Anything else throws,
        // so new sound types must be added here too.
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
     * Returns now playing text.
     *
     * @param item An audio item.
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, appends the uri
        // for remote items, and falls back to the bare uri when there is no title. For example,
        // title "John 1", artist "Reader" and year "2001" give "John 1 (Reader, 2001)". The result
        // is always wrapped in the listening_to format, even when the text is empty.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }

            // if no title, show shareable link
            else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Handle player control buttons.
     *
     * @param v View which raised the event.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // start playing current track
            if (id == R.id.play) {
                // Play hands this activity's playlist to the service and starts its current index,
                // or 0 without a playlist; with no bound service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // add track index and player type
                    playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);

                    // start playing
                    startService(playIntent);

                    eventName(); getString(R.string.Audio239634_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio239634");
                }
            }

            // pause current track
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            else if (id == R.id.prev) {
                // When the service plays this playlist the previous action goes to it; otherwise
                // only the local current index moves and the list is redrawn to move the
                // highlight, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // move to prev index
                        playlist.previous();

                        // change highlighted item in list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // start playing next item
            else if (id == R.id.next) {
                // Same split as for previous, advancing with MANUAL as the reason.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // move to next index
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // change highlighted item in list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            // turn shuffle on/off
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                ShuffleMode type = getShuffleMode();

                if (type == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            // set repeat mode (off, repeat all tracks, or repeat current track)
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        // Updates the seek bar and elapsed time from the service and posts itself again after 1000
        // ms while the service is playing, so the chain ends by itself on pause or stop and is
        // restarted by updateControls. A position of -1 while preparing shows "0:00".
        @Override public void run() {
            if (audioService != null) {
                // update seek bar with the audio service's position
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // position is -1 while the player is preparing
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // update display of current elapsed time
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // reschedule in one second
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Have a progress indicator appear in the app bar.
     */
    private void startProgress() {
        // refreshItem exists only after onCreateOptionsMenu has run with needRefreshAction set;
        // before that the request is remembered in progressPending, which onCreateOptionsMenu
        // replays and onSaveInstanceState keeps across recreation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else // defer showing progress indicator until onCreateOptionsMenu
            progressPending = true;
    }

    /**
     * Remove progress indicator from app bar.
     */
    private void stopProgress() {
        // progressPending is cleared too, so a menu created later does not restart the spinner.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /** Update player buttons and display playback progress when service is active. */
    private void updateControls() {
        // Looked up on every call because onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or another playlist playing, the controls reset to an idle,
            // disabled state showing no_track.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                startBlink();

                RecyclerView.Adapter updatedAdapter = recyclerView.getAdapter();
                if (updatedAdapter != null)
                    updatedAdapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);

                // With a track loaded, the seek range comes from getDuration and the position is
                // shown; -1 from getPosition or getDuration means not known yet and shows "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // reset title on recreate
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());

                    // position is -1 while the player is preparing
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");

                    // schedule progress update
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);

                }
                else
                    seekBar.setProgress(0);

                // The listener seeks only when the user drags and the service plays this playlist;
                // a new listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            // update display of current elapsed time
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                // The play and pause buttons follow the service's isPlaying.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Load a saved playlist.
     *
     * @param maxAgeMillis Max age of playlist in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        final Intent loadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.action.LOAD", null, this, Audio239634_PlaylistManager.class);

        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239634_playlist.json");

        // Callers pass 86400000 ms, one day, or 0 from onCreate while the track info dialog is
        // being restored.
        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * When playlist is expandable, save it for later loading.
     */
    private void savePlaylist() {
        // The playlist is handed over through the static setter before the SAVE intent is started,
        // since the intent carries only the file name.
        final Intent loadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.action.SAVE", null, this, Audio239634_PlaylistManager.class);

        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239634_playlist.json");

        // launch save playlist service
        Audio239634_PlaylistManager.setPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * Show play or pause button based on playback state.
     *
     * @param playing True if playing in progress.
     */
    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing is true and the
        // service holds this playlist.
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();

        // show play or pause button depending on playing state
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Bind to the audio service and register broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // connect to audio service
        if (! serviceBound && ! bindRequested) {
            // Both flags guard the binding so a restart while a connection is still pending does
            // not bind again; both services are bound with BIND_AUTO_CREATE, which creates them
            // when needed.
            bindRequested = true;

            Intent playIntent = new Intent(
                    "com.dalvitix.dev16.greekaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // restores, so each start registers it once; broadcastManager must already be set by
        // onCreate.
        if (serviceReceiver == null) {
            // filter for audio service broadcasts
            IntentFilter filter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // filter for set ringtone service broadcasts
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            // filter for playlist manager broadcasts
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Shows the idle or current state right away; onServiceConnected updates it again once the
        // service arrives.
        updateControls();
    }

    /**
     * Refresh ads and the playlist when user returns to the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status expands again from
        // resources, a SAVED one reloads the file if it is no older than one day.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio239634_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
     * Save list position when leaving the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // savePrefs stores the list position so refreshList can scroll back to it.
        savePrefs();

        // retained is set by onRetainCustomNonConfigurationInstance; clearing it here limits it to
        // the span from that call to the next pause.
        retained = false;
    }

    /**
     * Reload ads.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Unbind from audio service and unregister receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save playlist before leaving activity
        if (playlistExpandable &&
                ! Audio239634_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // A running CacheSyncTask is cancelled; its loops check isCancelled between items and its
        // onPostExecute skips the refresh.
        if (cacheSync != null) {
            cacheSync.cancel(true);
            cacheSync = null;
        }

        // Both connections are unbound together because they are bound together, and the flags are
        // reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        // reset view references to prevent memory leak
        titleView = null;
        seekBar = null;

        // Stops the app-bar spinner and clears progressPending.
        stopProgress();
    }

    /**
     * Task to synchronize cached status with the playlist.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Reads this activity's fields on a background thread, so activity must be assigned before
         * execute. For each playlist item the cache service reports ready, it reconciles the
         * stored download flag with the file on disk and, when a service is bound, the item's play
         * state; the result says whether anything changed.
         */
        Audio239634 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {

            boolean updated = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // With caching disabled no file counts as present, so downloaded entries lose
                // their flag below.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Items are compared with the service's current item only when the service
                    // holds this playlist; otherwise a placeholder from AudioItem.empty() is used.
                    AudioItem currentItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isReady(key)) {
                                // update items whose local file is missing
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A downloaded flag whose file is gone is cleared. For example,
                                // with caching on, an entry marked downloaded whose file was
                                // deleted becomes not downloaded and updated turns true.
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            keepCached &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    if (! fileExists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is confirmed if the file
                                    // exists and reset to NONE if not.
                                    boolean fileExists =
                                            keepCached &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                        activity.cacheService.setDownloaded(key, true);
                                    else
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are downloaded when auto-download is on and the
                                // item has a source that is not a live stream; PLAYING or
                                // STREAMING entries that are not the service's current item become
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // download item marked for auto-download
                                    if (item.hasSource() && ! item.type.isLiveStream())
                                        activity.cacheService.requestDownload(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!matchesService || !isCurrentItem) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // set playback state of the current item of the service
                            if (matchesService && isCurrentItem) {
                                // The service's current item gets STREAMING, PLAYING or PAUSED to
                                // match the service; a stopped service leaves its status
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound service only the download flags are reconciled, in the same
                    // way as above.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isReady(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            keepCached &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    if (! fileExists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            keepCached &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
                                    if (fileExists)
                                        activity.cacheService.setDownloaded(key, true);
                                    else
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(final Boolean updated) {
            // Runs on the main thread and redraws the list only when the task was not cancelled
            // and changed something.
            if (! isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // cache synchronization task
    CacheSyncTask cacheSync;

    /**
     * Cancel track info loading and drop the service reference.
     */
    @Override
    protected void onDestroy() {
        // cancel running task
        if (infoTask != null) {
            // Cancelling with true allows the loader's thread to be interrupted; the fields are
            // cleared so the destroyed activity keeps no item or service.
            infoTask.cancel(true);
            infoTask = null;
        }

        // remove reference to audio item
        pendingItem = null;

        // remove reference to service
        audioService = null;

        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retained;

    private void expandPlaylist() {
        // Starts a fresh playlist: an empty shell carrying the path, the current modes and this
        // class's name as id is handed to the manager through the static setter, and the intent
        // names the four track resource arrays to fill it from.
        final Intent loadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239634.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239634_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio239634/playlist_351623_214224_239634";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio239634_PlaylistManager.setPlaylist(expander.build());

        // resource ids of track arrays
        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239634_track_files);
        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239634_track_titles);
        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239634_track_descriptions);
        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239634_track_types);

        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239634_playlist.json");
        // Asks the manager to save the result to Audio239634_playlist.json after expanding, which
        // is why the EXPANDED handler does not save it.
        loadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the spinner started below.
        startService(loadIntent);

        // show progress indicator
        startProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    private void refreshList() {
        // Without the list view there is nothing to refresh.
        if (recyclerView == null)
            return;

        // The first call builds the adapter with this activity as click and context-menu listener;
        // later calls give it the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio239634));
        }

        // always update since the playlist may have changed
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // scroll to saved position, if any
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved index comes from savePrefs in the activity-private preferences, separate
            // from the getPrefs file that holds the modes, and defaults to 0.
            int selectedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(selectedPosition);
        }

        if (playlist != null && audioService != null) {
            // Pending autoplay runs only if the service is stopped, or paused on another playlist,
            // so ongoing playback is not interrupted; the pending values are cleared either way.
            // For example, with the service paused on this playlist, an AutoPlayTrack of 4 is
            // dropped without playing.
            if (autoPlayTrack >= 0) {
                boolean matchesService =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ( audioService.isPaused() && ! matchesService))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstPending = false;
            }
            else if (playFirstPending) {
                boolean matchesService =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ( audioService.isPaused() && ! matchesService))
                    playTrack(0);
                playFirstPending = false;
            }
        }
    }

    /** Play the track that was clicked on. */
    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);
        eventName(); getString(R.string.Audio239634_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio239634");
    }

    /** Play the item at track index. */
    private void playTrack(int index) {
        // The index is set on the playlist first so the highlighted row moves even when no service
        // is bound. The item is taken from the adapter; without an adapter item or a service,
        // nothing plays.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // add track index
                playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", index);

                // start playing
                startService(playIntent);

                // Cleared so setTitleText looks the title view up again.
                titleView = null;

                // bind service if not bound
                if (! serviceBound) {
                    // If not bound yet, the play intent also binds the service and
                    // onServiceConnected refreshes the controls; when bound they are refreshed
                    // right away.
                    bindRequested = true;

                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }

                else {
                    updateControls();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {

        // A named file shared by any activity that opens the same name; it holds REPEAT_MODE and
        // PLAYLIST_MODE, while the list position lives in the per-activity getPreferences file.
        return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Set repeat mode for this activity and audio service.
     * @param type   One of OFF, ONE_TRACK, or ALL_TRACKS.
     * @param status Toast message. Pass null or an empty string for no message.
     */
    private void setRepeatMode(Playlist.RepeatMode type, String status) {
        // The mode is applied to the service, the playlist, the indicator and the preferences, so
        // getRepeatMode returns it after a restart.
        if (audioService != null)
            audioService.setRepeatMode(type);

        if (playlist != null)
            playlist.repeatMode = type;

        updateRepeatIcon(type);

        // save repeat mode so it can be restored on app restart
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", type.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * Set playlist shuffle mode.
     * @param type   One of SEQUENTIAL or SHUFFLE.
     * @param status Toast message. Pass null or an empty string for no message.
     */
    private void setShuffleMode(Playlist.ShuffleMode type, String status) {
        // The local playlist is shuffled on every switch to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = type;

            // shuffle playlist
            if (type == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // The service's playlist takes the mode too, and is reshuffled unless hasSameOrder
            // reports that it already matches the local playlist.
            servicePlaylist.shuffleMode = type;

            // shuffle playlist
            if (type == ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(type);

        // save shuffle mode so it can be restored on app restart
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", type.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * Returns current repeat mode.
     */
    private RepeatMode getRepeatMode() {
        // The stored name comes from setRepeatMode's type.name(), so valueOf maps it back; a
        // missing key yields OFF. The fallback to the playlist or service applies only when no
        // preferences object is returned.
        RepeatMode type = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            type = RepeatMode.valueOf(name);
        }

        if (type == null) {
            if (playlist != null)
                type = playlist.repeatMode;
            else if (audioService != null)
                type = audioService.getRepeatMode();
            else
                type = RepeatMode.OFF;
        }

        return type;
    }

    /**
     * Returns current shuffle mode.
     */
    private ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
        ShuffleMode type = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            type = ShuffleMode.valueOf(name);
        }

        if (type == null) {

            if (playlist != null)
                type = playlist.shuffleMode;
            else if (audioService != null)
                type = audioService.getShuffleMode();
            else
                type = ShuffleMode.SEQUENTIAL;
        }

        return type;
    }

    /**
     * Save list position and playback state.
     */
    private void savePrefs() {
        // The first fully visible row is saved, or 0 when none is (NO_POSITION), together with the
        // playlist's playback state and current index.
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION)
                currentIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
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
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the app bar when showShareAction holds, otherwise removed. The
        // refresh item is kept only when needRefreshAction is set, and refreshItem is captured so
        // a deferred startProgress can run now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
                startProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Check the current shuffle and repeat modes in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // mark shuffle mode in sub menu
        MenuItem shuffleTopItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the stored shuffle mode.
        if (shuffleTopItem != null) {
            SubMenu shuffleMenu = shuffleTopItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        // mark repeat mode in sub menu
        MenuItem repeatTopItem = menu.findItem(R.id.repeat_mode);
        if (repeatTopItem != null) {
            SubMenu repeatMenu = repeatTopItem.getSubMenu();
            if (repeatMenu != null) {
                // OFF, ONE_TRACK and ALL_TRACKS map to their submenu items, with the off item as
                // default.
                RepeatMode type = getRepeatMode();
                int menuId = R.id.repeat_mode_off; // OFF
                switch (type) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(menuId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle a click on an action bar item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            // Refresh saves the list position first, then rebuilds the playlist from resources
            // through expandPlaylist.
            case R.id.refresh:
                // save preferences since they will be destroyed
                savePrefs();

                expandPlaylist();

                eventName(); getString(R.string.Audio239634_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio239634");
                Analytics.logAction("Audio", "Refresh", null);

                success = true;
                break;
            case R.id.share:
                String nowPlaying;

                // Share prefers the service's now-playing text, plus the uri for a remote item;
                // without a loaded track it describes the playlist's current item; if the text is
                // still empty it names the track at trackIndex.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                    else
                        nowPlaying = getString(R.string.listening_to, nowPlaying);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                }

                // nothing is playing
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentItem);
                }
                else
                    nowPlaying = "";

                String shareText = nowPlaying.length() == 0 ?
                    getString(R.string.listening_to, TrackNames.getName(this, trackIndex)) :
                    nowPlaying;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                success = true;
                break;
            // The shuffle items leave success false after acting, so the superclass also sees
            // them, whereas the repeat items report success only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                success = true;
                break;
            default:
                break;
        }
        // Unhandled items, and those left with success false, go to the superclass.
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the main Activity title text for this activity (can not be null).
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio239634_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // broadcastManager is set here because onStart registers the receivers with it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio239634_activity_title);

        // inflate the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID as the inflated id lets the inflated controls keep the id from their own
            // layout.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // player buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // handle shuffle indicator click
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        // handle repeat indicator click
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // resizing when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true if the track info dialog will be shown again
        boolean newShowingTrackInfo = false;

        // restore saved state
        if (savedInstanceState != null) {
            // Restores the track-info and status fields that onSaveInstanceState wrote under the
            // same keys.
            newShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = newShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the spinner was showing; newShowingTrackInfo then forces
            // a max age of 0 for the playlist load below.
            if (pendingItem != null)
                newShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack is read only on a fresh launch, so a recreation does not start the
            // track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded from the cached file,
        // otherwise it is built straight from the resource arrays and shown. When the manager is
        // busy, its broadcast will deliver the playlist, and a running expansion shows the
        // spinner.
        if (! Audio239634_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239634_track_types, R.array.Audio239634_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // Normally a cached file up to 86400000 ms, one day, old is accepted; while track
                // info is shown or being restored 0 is passed.
                long maxAge = !showingTrackInfo && !newShowingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }

            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio239634/playlist_351623_214224_239634";
                expander = expander.addTracks(
                        this,
                        R.array.Audio239634_track_files,
                        R.array.Audio239634_track_titles,
                        R.array.Audio239634_track_descriptions,
                        R.array.Audio239634_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.id = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }

        else {
            // After recreation playlistExpandable and needRefreshAction were already restored, so
            // they are computed here only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio239634_track_types, R.array.Audio239634_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio239634_PlaylistManager.isExpanding(this))
                startProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        // Records the display rotation at creation.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 takes the control colors from the toolbar theme.
        tintControls(-1);
    }

    /**
     * Tint the music controls; -1 takes the color from the toolbar theme.
     */
    private void tintControls(int rootGrowMode) {
        // rootGrowMode of -1 takes the text color of the toolbar theme when the theme attribute
        // resolves and otherwise keeps activeColor; any other value is used as the color itself.
        if (rootGrowMode == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            activeColor = rootGrowMode;

        // inactiveColor starts equal to activeColor and becomes the theme's secondary color when
        // the toolbar theme resolves.
        inactiveColor = activeColor;

        int toolbarInactive = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarInactive != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarInactive), activeColor);

        // The playback buttons, title and times get activeColor; the shuffle and repeat indicators
        // start with inactiveColor until updateShuffleIcon and updateRepeatIcon retint them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);

        ImageView backView = (ImageView) findViewById(R.id.prev);
        if (backView != null)
            backView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView forwardView = (ImageView) findViewById(R.id.next);
        if (forwardView != null)
            forwardView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    @Override
    protected final void applyColors(int rootAvgColor, int rootGrowMode) {
        // -1 means no background color, and controlsBackground keeps the last one; the tint is
        // reapplied either way.
        if (rootAvgColor != -1) {
            controlsBackground = rootAvgColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(controlsBackground);
            }
        }

        tintControls(rootGrowMode);
    }

    /**
     * Show the shuffle mode on the shuffle indicator.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL and any other mode show the plain shuffle icon with inactiveColor;
            // SHUFFLE keeps the current drawable and uses activeColor.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Show the repeat mode on the repeat indicator.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF and any other mode show the plain repeat icon in inactiveColor; ONE_TRACK
            // switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon, both in
            // activeColor.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Show a short toast message, reusing the same toast.
     */
    private void showToast(String message) {
        // One Toast is created lazily and reused, so a new message replaces the text of the
        // visible one instead of queueing another.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // Looked up once and cached; nothing in this class clears it, unlike titleView and
        // seekBar.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Show the track title and save it in case activity is recreated.
     */
    private void setTitleText(String text) {
        // statusText is stored before the view is touched, so onSaveInstanceState keeps the text
        // even when no title view was found.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void startBlink() {
        // Blinking starts only once currentTimeView has been found, and the view is made visible
        // as it starts.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back on recreation.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
}
