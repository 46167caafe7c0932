/*
 * Shows a playlist of audio tracks built from this activity's resource arrays, plays them through
 * a bound AudioService, and keeps the on-screen controls in step with that service. The playlist
 * is either built at once from the arrays or, when they are expandable, loaded, expanded and saved
 * by Audio239658_PlaylistManager, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. Playback state, position and titles reach the screen through
 * AudioServiceReceiver, which ignores everything unless the service holds this activity's
 * playlist. Services are bound and receivers registered in onStart and released in onStop, while
 * shuffle and repeat choices live in a shared preferences file read back whenever a playlist is
 * built. A per-item context menu starts downloads, sharing, a track info dialog, and sound
 * assignment gated by runtime permissions.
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
 * Implements the click listener for the player controls and the adapter's row-click and
 * context-menu callbacks, so the adapter created in refreshPlaylistView reports back to this
 * activity.
 */
public class Audio239658 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean firstStart = true;
	/**
	 * Shared by every instance through the static initializer; isActivityEnabled asks it about the
	 * key "none".
	 */
	private static ActivityHelper adHelper;
	static {
		adHelper = new ActivityHelper();
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Routes playlist manager broadcasts to the handlers below; the filter set up in onStart also
	 * admits PLAYLIST_SAVED, which the chain of tests lets through without calling any handler.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				onPlaylistLoaded(intent);
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				onPlaylistNotLoaded(intent);
			} else if ("com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				onPlaylistExpanded(intent);
			} else if (!"com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				onError(intent);
			}
		}

		/**
		 * Adopts the playlist the manager has just loaded, keeping the repeat and shuffle modes
		 * stored in preferences rather than those in the loaded data, pushes it to the service and
		 * the list view, and writes it back through savePlaylist.
		 */
		void onPlaylistLoaded(Intent intent) {
			// Evaluated before playlist is reassigned, so it compares the service against the
			// previous playlist: true when the service has no playlist yet or already holds an
			// equivalent one.
			boolean shouldStartServiceCurrent = (audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

			// Read before the swap; getRepeatMode and getShuffleMode fall back to the playlist
			// only when preferences are unavailable.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			// The manager hands the result over through its static current playlist, not through
			// the intent; a null result leaves the old playlist in place.
			Playlist loadedPlaylist = Audio239658_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
				savePlaylist();
				// Whenever the service had no playlist or the previous one, it is handed this
				// instance again with its start position reset to 0.
				if (shouldStartServiceCurrent) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}
				refreshPlayerUi();
				// When the service is paused on this list the blink timer is stopped, matching
				// what onStateChanged does for Paused.
				if ((audioService != null) && isServicePlayingPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
					if (titleBlinker != null) {
						titleBlinker.stop();
					}
				}
			}
		}

		/**
		 * No stored playlist could be used, so one is rebuilt from the resource arrays; the
		 * outcome returns as PLAYLIST_EXPANDED or ERROR.
		 */
		void onPlaylistNotLoaded(Intent intent) {
			expandPlaylist();
		}

		/**
		 * Same adoption as onPlaylistLoaded but without savePlaylist, because expandPlaylist asked
		 * the manager to save after expanding; the refresh animation stops whether or not a
		 * playlist came back.
		 */
		void onPlaylistExpanded(Intent intent) {
			boolean shouldStartServiceCurrent = (audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			Playlist expandedPlaylist = Audio239658_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null) {
				playlist = expandedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());

				if (shouldStartServiceCurrent) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}
			}
			stopRefreshAnimation();
		}

		/**
		 * The STATUS extra must name a PlaylistStatus constant, since valueOf throws for any other
		 * text; a missing extra is ignored.
		 */
		void onError(Intent intent) {
			String status = intent
					.getStringExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.STATUS");
			if (status != null) {
				PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
				// Saving and loading errors leave the screen as it is; only an expanding error
				// stops the refresh animation, which expandPlaylist started.
				switch (statusValue) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the AudioService broadcasts registered in onStart; TRACK_CHANGED is in the filter
	 * but the chain of tests lets it through without a handler call.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped while the service is unbound or holds a different playlist,
			// so playback of another list cannot change these controls.
			if (!(isServicePlayingPlaylist())) {
				return;
			}

			if ("com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				onStateChanged(intent);
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				onPositionChanged(intent);
			} else if ("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				onNowPlayingTextChanged(intent);
			} else if (!"com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev16.greekaudiobible.broadcast.ERROR".equals(action)) {
				onError(intent);
			}
		}

		/**
		 * The STATE extra must be present and name a PlaybackState constant, otherwise valueOf
		 * throws; after the switch every state change redraws the rows so their per-item marks
		 * follow the service.
		 */
		void onStateChanged(Intent intent) {
			String stateValue = intent
					.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.STATE");
			intent.getIntExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
			switch (AudioService.PlaybackState.valueOf(stateValue)) {
			// Preparing shows the pause button, the service's now-playing text and a zeroed
			// position before any position broadcast arrives.
			case Preparing:
				if (audioService != null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				updatePlayButtons(true);
				startTitleBlink();

				if (seekBar != null) {
					seekBar.setProgress(0);
				}
				setCurrentTime("0:00");
				break;
			// Stopped clears the title unless it already reads no_track, so a stopped player shows
			// an empty title rather than the last track's name.
			case Stopped:
				resetProgress();
				updatePlayButtons(false);
				startTitleBlink();

				if ((statusText != null)
						&& !(statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle("");
				}
				break;
			case Playing:
				refreshPlayerUi();
				updatePlayButtons(true);
				startTitleBlink();
				break;
			// Paused stops the blink timer; Preparing, Stopped and Playing all restart it.
			case Paused:
				updatePlayButtons(false);
				if (titleBlinker != null) {
					titleBlinker.stop();
				}
				break;
			default:
				break;
			}
			final RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Moves the seek bar to the broadcast position (0 when the extra is missing) and prints it
		 * through TimeFormat; nothing happens while seekBar is null.
		 */
		void onPositionChanged(Intent intent) {
			if (seekBar != null) {
				int position = intent.getIntExtra(
						"com.dalvitix.dev16.greekaudiobible.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			}
		}

		/**
		 * Missing or empty text becomes no_track, and while the service is stopped any other text
		 * is replaced by an empty string unless the title already reads no_track. For example
		 * "Track 1" arriving in the Stopped state with a blank title gives "".
		 */
		void onNowPlayingTextChanged(Intent intent) {
			String nowPlayingText = intent
					.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.NOW_PLAYING_TEXT");
			if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
				nowPlayingText = getString(R.string.no_track);
			} else if ((audioService != null)
					&& (audioService.getState() == AudioService.PlaybackState.Stopped)
					&& (statusText != null)
					&& !(statusText.equals(getString(R.string.no_track)))) {
				nowPlayingText = "";
			}
			setTrackTitle(nowPlayingText);
		}

		/**
		 * Service errors replace the title only when they carry a message.
		 */
		void onError(Intent intent) {
			String error = intent
					.getStringExtra("com.dalvitix.dev16.greekaudiobible.extra.ERROR_MESSAGE");
			if (error != null) {
				setTrackTitle(error);
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private int controlsColor;
	/**
	 * Used until applyThemeColors derives a colour from the toolbar theme or receives one; it
	 * tints the play, pause, prev and next buttons and the title and time text.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = accentColor;
	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy; every use checks for
	 * null because the service may not be connected yet.
	 */
	private AudioService audioService;
	/**
	 * serviceBound and bindPending together keep onStart from binding twice and tell onStop
	 * whether there is anything to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Local broadcasts stay inside this process; all three receivers below are registered through
	 * this manager.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Set when cacheConnection connects; CacheSyncTask and several context menu actions use it
	 * directly, and the download and delete actions fall back to intents for AudioCacheService
	 * while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private TrackInfoTask playbackHelper;
	/**
	 * These track info fields are saved in onSaveInstanceState and restored in onCreate so the
	 * info dialog can be refilled after the activity is recreated.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; a restored non-null value makes onCreate reload the
	 * playlist with a zero max age.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Saved and restored under the key LastBad7Html and compared by isNewHtml with item URIs; a
	 * match skips MetadataTask for a live stream.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Between a permission prompt and its answer, pendingRequestCode holds the sound kind (1
	 * ringtone, 2 notification, 3 alarm) and pendingRingtoneType the list position; -1 in either
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerMode = PlayerType.STREAM;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;
	private Playlist playlist;
	/**
	 * Present only while the options menu has a refresh entry; startRefreshAnimation uses it when
	 * set and otherwise records the request in progressStartPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * progressStartPending, needsRefresh and playlistExpandable survive recreation through the
	 * instance state bundle.
	 */
	private boolean progressStartPending;
	private boolean needsRefresh;
	private boolean playlistExpandable;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Mirrors the last text passed to setTrackTitle, even if no title view exists yet; it is saved
	 * with the instance state and compared with no_track to decide when the title may be
	 * overwritten.
	 */
	private String statusText;

	/**
	 * These flags decide which context menu entries are added and which selections are acted on;
	 * of the sound and share entries, only sharing is offered with these values.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Each tick flips the current-time label between visible and invisible; titleBlinkOn holds the
	 * visibility the next tick applies, and the timing comes from BlinkTimer.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	private boolean titleBlinkOn = false;
	/**
	 * Created during construction on the main thread, so posted Runnables run there; showTrackInfo
	 * and onPrepareDialog use it to run dialog work from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Passed to TrackNames.getName when a share text comes out empty.
	 */
	int trackIndex = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra on a fresh start; whichever of
	 * onServiceConnected or refreshPlaylistView first sees both a playlist and the service plays
	 * it (when the service state allows) and resets it to -1, which means no request.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 is played once the service and the playlist are both present, unless
	 * autoPlayTrack names a track first.
	 */
	private boolean playFirstPending;
	/**
	 * One Toast is reused, so a new shuffle or repeat message replaces the text of the previous
	 * one.
	 */
	private Toast toast = null;
	private int displayRotation = -1;

	private boolean retainingInstance;

	/**
	 * Enabled exactly when the shared helper reports the key "none" as enabled.
	 */
	@Override
	protected final boolean isActivityEnabled() {
		if (adHelper.isEnabled(this, "none")) {
			return true;
		}
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio239658_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Bound in onStart and in playTrack; on connect it refreshes the controls, reconciles
	 * playlists with the service, and then carries out any deferred autoplay request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The referenced service is checked for null below, as in every other method that uses
			// it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			if ((audioService != null) && isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (titleBlinker != null) {
					titleBlinker.stop();
				}
			}

			// A missing or empty service playlist is replaced by this one, while an equivalent one
			// is adopted here so the rows show the service's current index and state; autoplay is
			// switched off in both cases.
			if ((playlist != null) && (audioService != null)) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// An explicit track from the intent wins over playFirstPending; for example
				// AutoPlayTrack 3 plays track 3 and clears both requests.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService still refers to the old service object until
		// onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Bound alongside the player service; on connect it selects "audio_cache.dat" and then calls
	 * loadAndMerge with "Audio239658_cache.dat", in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if (cacheService != null) {
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio239658_cache.dat");
			}
		}

		// Clears playbackHelper together with the bound flag.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playbackHelper = null;
		}
	};

	/**
	 * Background pass that reconciles cache records with files on disk and with what the player is
	 * doing, returning whether the rows need redrawing. The activity field must be set before
	 * execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio239658 activity;

		/**
		 * Runs on the main thread; rows are redrawn only when the Boolean from doInBackground is
		 * true, the task was not cancelled and the list view still exists.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean refresh = (Boolean) o;
			if (!isCancelled() && refresh && (activity.playlistView != null)) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean doRefresh = false;

			// Without a playlist or a connected cache service the task returns false and changes
			// nothing.
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				boolean automanage = CacheSettings.isCacheEnabled();
				boolean autodownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// servicePlaylistMatches decides whether play marks may stay; when the service
					// holds another list, each item's isSameAs is compared against
					// AudioItem.empty().
					boolean servicePlaylistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = servicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop checks isCancelled for each item, so the cancel in onStop ends it
					// between items.
					for (int index = 0; (index < count) && !(isCancelled()); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isReady(url)) {
								CacheItem cv = activity.cacheService.getItem(url);
								// A record flagged as downloaded is unflagged when auto-management
								// is off or its file is gone; with the setting on and the file
								// present it is left alone.
								if (cv.downloaded) {
									if (!(automanage && activity.isCachedFileAvailable(cv.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										doRefresh = true;
									}
								} else if (cv.state == CacheItem.CacheState.DOWNLOADED) {
									if (automanage && activity.isCachedFileAvailable(cv.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									doRefresh = true;
								}

								CacheItem.CacheState state = cv.state;
								// With auto-download on, queued remote items are requested unless
								// they are live streams; a PLAYING or STREAMING mark on any item
								// other than the service's current one becomes STOPPED.
								if (autodownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && !(item.type.isLiveStream())) {
										activity.cacheService.requestDownload(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!servicePlaylistMatches || !isCurrentItem)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									doRefresh = true;
								}
							}

							// The current item's mark is rewritten last from the service state,
							// after the reset above; a service that is neither playing nor paused
							// leaves it as is.
							if (servicePlaylistMatches && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									doRefresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									doRefresh = true;
								}
							}
						}
					}
				} else {
					// With no player service only the downloaded-flag reconciliation runs; play
					// marks are left untouched.
					int count = activity.playlist.size();
					for (int index = 0; (index < count) && !(isCancelled()); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isReady(url)) {
								CacheItem cv = activity.cacheService.getItem(url);
								if (cv.downloaded) {
									if (!(automanage && activity.isCachedFileAvailable(cv.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										doRefresh = true;
									}
								} else if (cv.state == CacheItem.CacheState.DOWNLOADED) {
									if (automanage && activity.isCachedFileAvailable(cv.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									doRefresh = true;
								}
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask passes an Object to onPostExecute.
			return new Boolean(doRefresh);
		}
	}

	/**
	 * True only for a non-empty name whose path, resolved by the cache service, exists on disk; a
	 * null cacheService gives false.
	 */
	private boolean isCachedFileAvailable(String filePath) {
		return (cacheService != null) && (filePath != null) && (filePath.length() > 0)
				&& new File(cacheService.getPath(filePath)).exists();
	}

	/**
	 * A color of -1 keeps the controls background unchanged; accent goes on to applyThemeColors,
	 * where -1 means take the colour from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int color, int accent) {
		if (color != -1) {
			controlsColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(accent);
	}

	/**
	 * Resolves accentColor and secondaryColor, then tints each control; accentColor keeps its
	 * previous value when -1 is passed and the toolbar_theme attribute resolves to 0.
	 */
	private void applyThemeColors(int accentResource) {
		if (accentResource == -1) {
			int textAppearance = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (textAppearance != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textAppearance));
			}
		} else {
			accentColor = accentResource;
		}
		// secondaryColor starts equal to the accent and is replaced by
		// ThemeUtils.getSecondaryColor only when the toolbar theme resolves.
		secondaryColor = accentColor;

		int toolbarTextAppearance = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTextAppearance != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTextAppearance), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Builds the controls and list, restores saved state, then either builds the playlist at once
	 * from resource arrays or asks the playlist manager for it; the manager's answer arrives later
	 * through PlaylistManagerReceiver, which onStart registers.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// Set here so onStart can register the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio239658_activity_title);

		// Before inflation findViewById returns the ViewStub itself; inflate replaces it in the
		// hierarchy with the music_controls layout.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the ids in the inflated layout, so later findViewById
			// calls for R.id.music_controls and the buttons still resolve.
			controls.setInflatedId(ViewStub.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}
		// A fresh instance starts with these fields null, so the buttons are looked up once and
		// cached for updatePlayButtons.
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; setHasFixedSize tells it that item changes do
		// not alter its own size.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean refreshList = false;
		// state is non-null only when the activity is being recreated; the keys match those
		// written in onSaveInstanceState.
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			pendingItem = state.getParcelable("GettingTrackInfo");
			// A fetch that was in progress makes the playlist reload below with a zero max age.
			if (pendingItem != null) {
				refreshList = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStartPending = state
					.getBoolean("StartProgressWhenActionReady");
			needsRefresh = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		// The autoplay extra is read only on a fresh start, so recreation does not replay the
		// track.
		Intent intent = getIntent();
		if (intent != null && state == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// When the manager is already loading or expanding, no new request is sent and its pending
		// broadcast finishes the job; the refresh spinner is restarted if an expansion is under
		// way.
		boolean isEmbedded = Audio239658_PlaylistManager.isLoadingOrExpanding(this);
		if (!isEmbedded) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio239658_track_types,
					R.array.Audio239658_track_files);
			// Expandable lists go through the manager, passing by default 86,400,000 ms (24 × 60 ×
			// 60 × 1000) as the maximum age.
			if (playlistExpandable) {
				needsRefresh = true;
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
				if (refreshList || showingTrackInfo) {
					maxAge = 0; // reload at once while track info is shown or being fetched
				}
				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays with
				// the stored shuffle and repeat modes, using the class name as the playlist id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				builder.path = "Audio239658/playlist_351623_214224_239658";
				builder = builder.addTracks(this,
						R.array.Audio239658_track_files,
						R.array.Audio239658_track_titles,
						R.array.Audio239658_track_descriptions,
						R.array.Audio239658_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// On a recreated activity playlistExpandable and needsRefresh come from the bundle
			// instead.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio239658_track_types,
						R.array.Audio239658_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio239658_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout admobLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, admobLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Binds both services once, registers the three receivers once, then redraws the controls;
	 * onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		// Both services are bound together here and unbound together in onStop, so one flag pair
		// covers both.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent playIntent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the connection callback
			// arrives later.
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev16.greekaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before any connection callback, so on a first start audioService is null and the
		// controls show the disabled no-track state until onServiceConnected redraws them.
		refreshPlayerUi();
	}

	/**
	 * Only expandable lists react: an EXPANDED status triggers a fresh expansion and SAVED a
	 * reload with a 24-hour max age; any other status does nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio239658_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the scroll position, the playlist's state and its current index in the activity's
	 * private preferences each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist unless the manager is busy saving or expanding, stops background work,
	 * and releases everything onStart acquired.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean isBusy = Audio239658_PlaylistManager.isSavingOrExpanding(this);
			if (!isBusy) {
				savePlaylist();
			}
		}

		// Cancelling with interruption ends CacheSyncTask's loop at its next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both connections are unbound together because onStart bound them together.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so later lookups find fresh ones; a null seekBar also stops
		// progressUpdater from rescheduling.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels an outstanding info fetch and stops the blinker before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the dialog's scroll offset is captured only while the
	 * info dialog is showing, otherwise the key is omitted and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards; the result returns as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio239658_PlaylistManager.class);

		// Built without addTracks, this playlist carries only the path, modes and id, and becomes
		// the manager's current playlist before the request is sent.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio239658/playlist_351623_214224_239658";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio239658_PlaylistManager.setCurrentPlaylist(builder.build());

		playlistIntent.putExtra(
				"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio239658_track_files);
		playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio239658_track_titles);
		playlistIntent.putExtra(
				"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio239658_track_descriptions);
		playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio239658_track_types);
		playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239658_playlist.json");
		// Saving after expanding is why onPlaylistExpanded does not call savePlaylist itself.
		playlistIntent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// Stopped by onPlaylistExpanded or by an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and swaps its playlist afterwards, scrolls to the saved
	 * index, then consumes any pending autoplay request once the service is connected.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) return;
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio239658));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// These activity-private preferences hold listIndex from saveListPosition; a missing value
		// scrolls to the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without both a playlist and the service, the autoplay requests stay pending for
		// onServiceConnected.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play happens only when the service is stopped, or paused on a different
				// playlist; a paused service on this playlist is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playFirstPending) {
					return;
				}
				// Same rule as above for track 0; for example a service paused on another playlist
				// starts track 0 of this one.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
	 * activity-private file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev16.greekaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Row taps reported through PlaylistAdapter.ItemClickListener start that track and log an
	 * analytics Play event.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getString(R.string.Audio239658_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio239658");
		}
	}

	/**
	 * Play specified track.
	 * 
	 * @param position
	 *            The index position of the track to play.
	 */
	private void playTrack(int position) {
		// The index is set on the activity's playlist before that playlist is handed to the
		// service below.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter; with no adapter or no item at that position nothing is
		// sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// The action comes from the service, and TRACK_INDEX carries the chosen position.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// If the service is not bound yet it is bound with the same intent, and
			// onServiceConnected redraws the controls once it connects.
			if (!serviceBound) {
				this.bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, the playlist and the icon, then persists it with a
	 * synchronous commit; a non-empty message is shown as a toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Sets the shuffle mode on the activity's playlist and the service's playlist, shuffling when
	 * SHUFFLE is chosen, then persists the mode and shows the optional message.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when it is not equivalent to the
				// activity's; with no activity playlist containsAll stays false and it is
				// shuffled.
				boolean containsAll = false;
				if (playlist != null) {
					containsAll = audioPlaylist.isSamePlaylist(playlist);
				}
				if (!containsAll) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}

	}

	/**
	 * Preferences win, defaulting to OFF; a stored name that is not a RepeatMode constant makes
	 * valueOf throw. The playlist, then the service, then OFF are used only when preferences are
	 * unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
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
	 * Same order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePos == RecyclerView.NO_POSITION) {
				firstVisiblePos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Share becomes an always-visible action or is removed; the refresh entry exists only when
	 * needsRefresh is set, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Ticks the submenu entries matching the stored modes; any shuffle mode other than SEQUENTIAL
	 * ticks "on", and an unmatched repeat mode ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				int id;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = shuffleSubMenu.findItem(id);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					break;
				}
				MenuItem repeatItem = repeatSubMenu
						.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that set consumed stop here; anything else, including the shuffle items which never
	 * set it, also goes to the superclass. Repeat items count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio239658.this, audioService.getClass()));
			}
			consumed = true;
			break;
		// The share text prefers the service's now-playing title plus the URI of a remote current
		// item; without a service track it uses the playlist's selected item, and an empty result
		// falls back to the name from TrackNames.
		case R.id.share:
			String shareText = "";
			AudioItem shareItem = null;
			// A title equal to no_track is not shared; for a remote item a space separates title
			// and URI only when a title was added.
			if ((audioService != null) && (audioService.hasTrack())) {
				String title = audioService.getNowPlayingText();
				if (title != null) {
					if ((title.length() > 0) && !(title.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, title);
					}
				}
				shareItem = audioService.getCurrentItem();
				if (shareItem != null) {
					if (shareItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += shareItem.uri;
					}
				}
			} else if ((playlist != null)
					&& (playlist.getCurrentIndex() != -1)) {
				shareItem = playlist.getCurrentItem();
				shareText = buildShareText(shareItem);
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						TrackNames.getName(this, trackIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			consumed = true;
			break;
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		// The scroll position is saved first so refreshPlaylistView can return to it once the
		// expanded playlist is shown.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getEventName();
			getString(R.string.Audio239658_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio239658");
			Analytics.logAction("Audio", "Refresh", null);
			
			consumed = true;
			break;
		default:
			break;
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	/**
	 * The single test used throughout for whether the service holds this screen's list; it needs
	 * both objects and isSamePlaylist to agree.
	 */
	private boolean isServicePlayingPlaylist() {
		if ((audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()))) {
			return true;
		}
		return false;
	}

	/**
	 * The menu group encodes the action and the item id carries the list position, which
	 * onContextItemSelected reads back; nothing is added for an invalid position, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (isPhoneCapable()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the list position and the group id selects the action; for the three sound
	 * groups write-settings access is obtained first, then storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1: // "Set as ringtone" option selected
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // "Set as notification sound" option selected
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3: // "Set as alarm sound" option selected
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String shareText = buildShareText(shareItem);
							
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, TrackNames.getName(this, trackIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// showDialog(3) opens the progress dialog, and onPrepareDialog starts the fetch for
			// pendingItem.
			case 6:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						pendingItem = infoItem;
						showDialog(3);
					}
				}
				break;
			// Downloads only remote non-live items, directly through the bound cache service or
			// else by starting AudioCacheService with a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(position);
					if (downloadItem != null) {
						if (downloadItem.isRemote()
								&& !(downloadItem.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.requestDownload(downloadItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem cancelItem = playlist.getItem(position);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			// Queues a download with a PendingIntent that later starts playback of this position
			// in this playlist; PLAYLIST_LOAD_INTENT carries a further PendingIntent for the
			// manager's LOAD request on the saved playlist file.
			case 11:
				if (playlist != null) {
					AudioItem downloadPlayItem = playlist.getItem(position);
					if (downloadPlayItem != null) {
						if (downloadPlayItem.isRemote()
								&& !(downloadPlayItem.type.isLiveStream())) {
							// Fresh request codes from IdGenerator keep each PendingIntent
							// distinct, since ones differing only in extras would otherwise match
							// an existing PendingIntent.
							int requestCode = IdGenerator.next();
							Playlist p = playlist;
							String title = downloadPlayItem.title;
							Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", position);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
							if (p != null) {
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_ID", p.id);
							}
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio239658_PlaylistManager.getActionPrefix());
							if ((title != null) && !(title.isEmpty())) {
								intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TITLE", title);
							}
							Intent loadPlaylistService = Audio239658_PlaylistManager.createLoadIntent(this, "Audio239658_playlist.json");
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistService, 0));
							// Started by the cache service once the download is ready.
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (autoplayIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(downloadPlayItem.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", downloadPlayItem.uri);
									downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);

									startService(downloadIntent);
								}

								getEventName();
								getString(R.string.Audio239658_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio239658");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 14:
			{
				playTrack(position);

				getEventName();
				getString(R.string.Audio239658_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239658");
			}
			break;
			case 15:
			{
				playTrack(position);

				getEventName();
				getString(R.string.Audio239658_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio239658");
			}
			break;
			case 16: // pause
				if (audioService != null) {
					// The pause is sent only when the service holds this list and the position is
					// valid; the intent names no track.
					if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null) {
					// Same guard as pause.
					if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // rewind the track to its start
				if ((audioService != null) && (playlist != null)) {
					boolean reset = false;
					// The player seeks only when it holds this list; otherwise just the cached
					// progress is zeroed, and the rows are redrawn when either happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the cached file for the item, through the bound service or a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(deleteItem.uri);
						} else {
							Intent intent = new Intent(
									"com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.FROM_URI", deleteItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Unknown groups go to the superclass; every group handled above reports true.
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		// A position of -1 also goes to the superclass.
		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the sound kind and position, then either asks for storage permission, showing a
	 * rationale dialog first when the platform suggests one, or, if already granted, sets the
	 * sound at once and clears the pending values.
	 */
	private void requestStoragePermission(int ringtoneType, int position) {
		pendingRequestCode = ringtoneType;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int item) {
						switch (item) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio239658.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// The sound kind doubles as the request code so onRequestPermissionsResult can
				// tell the three apart; for example kind 2 at position 5 returns as code 2 and
				// calls setAsSound(5, TYPE_NOTIFICATION).
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * One listener serves both buttons and switches on which one was pressed; dismissing the
	 * dialog goes to cancelCallback.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmCallback, DialogInterface.OnCancelListener	cancelCallback) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, confirmCallback)
			.setNegativeButton(android.R.string.cancel, confirmCallback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	/**
	 * An empty grantResults counts as a denial; the pending values are cleared after every result,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Explains why write-settings access is needed and opens the system screen for this package;
	 * onActivityResult then continues to the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int item) {
				switch (item) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + "com.dalvitix.dev16.greekaudiobible"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		} else {
			return true;
		}
	}

	/**
	 * Clears the task fields and then, on the main thread, replaces the progress dialog with the
	 * info dialog filled from the item and the metadata.
	 */
	void showTrackInfo(final AudioItem item,
			final ShoutcastInfo metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio239658.this.removeDialog(3);

					// Identity comparison: only null or the exact ShoutcastInfo.empty() instance
					// counts as no metadata.
					if ((metadata == null)
							|| (metadata == ShoutcastInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String ls = System.getProperty("line.separator");
						// With a song title the dialog title becomes the item title, two line
						// separators and the song title.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + ls + ls + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds a five-line status block: online or offline, current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ ls + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ ls + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ ls + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ ls + getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// Artist, album and year are blanked, which hides those sections in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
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
	 * True for any non-null text that differs from lastBadHtml; null gives false. For example,
	 * with lastBadHtml null every non-null URI counts as new.
	 */
	private boolean isNewHtml(String html) {
		boolean rc = false;
		if (html != null) {
			if (!(html.equals(lastBadHtml))) {
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * Managed dialogs: 3 is the indeterminate progress dialog shown while info loads and 2 the
	 * track info dialog; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		Context context;
		LayoutInflater inflater;
		switch (id) {
		case 3:
			context = this;
			ProgressDialog progressDialog = new ProgressDialog(context);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							// Cancelling the progress dialog cancels the fetch, and removeDialog
							// discards it so the next showDialog(3) builds a new one.
							if (Audio239658.this.trackInfoTask != null) {
								Audio239658.this.trackInfoTask
										.cancel(true);
								Audio239658.this.trackInfoTask = null;
								Audio239658.this.pendingItem = null;
								Audio239658.this.removeDialog(3);
							}
						}
					});
			break;
		case 2:
			context = this;
			inflater = LayoutInflater.from(context);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.track_info_dialog_title).setView(
					trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Both closing paths clear showingTrackInfo, so saved state no longer asks
					// onCreate for a zero max age reload.
					Audio239658.this.showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					Audio239658.this.showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs before each display of a managed dialog, so both the info fields and the fetch start
	 * are redone every time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section's heading, underline and text are shown only when its field is
			// non-empty; otherwise all three are hidden.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView
								.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistSubhead = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistSubheadUL = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null)
						&& (trackInfoArtist.length() > 0)) {
					if (artistSubhead != null) {
						artistSubhead.setVisibility(View.VISIBLE);
					}
					if (artistSubheadUL != null) {
						artistSubheadUL.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistSubhead != null) {
						artistSubhead.setVisibility(View.GONE);
					}
					if (artistSubheadUL != null) {
						artistSubheadUL.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumSubhead = trackInfoView
						.findViewById(R.id.album_heading);
				View albumSubheadUL = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumSubhead != null) {
						albumSubhead.setVisibility(View.VISIBLE);
					}
					if (albumSubheadUL != null) {
						albumSubheadUL.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumSubhead != null) {
						albumSubhead.setVisibility(View.GONE);
					}
					if (albumSubheadUL != null) {
						albumSubheadUL.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearSubhead = trackInfoView
						.findViewById(R.id.year_heading);
				View yearSubheadUL = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearSubhead != null) {
						yearSubhead.setVisibility(View.VISIBLE);
					}
					if (yearSubheadUL != null) {
						yearSubheadUL.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearSubhead != null) {
						yearSubhead.setVisibility(View.GONE);
					}
					if (yearSubheadUL != null) {
						yearSubheadUL.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastSubhead = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastSubheadUL = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutcastSubhead != null) {
						shoutcastSubhead.setVisibility(View.VISIBLE);
					}
					if (shoutcastSubheadUL != null) {
						shoutcastSubheadUL.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastSubhead != null) {
						shoutcastSubhead.setVisibility(View.GONE);
					}
					if (shoutcastSubheadUL != null) {
						shoutcastSubheadUL.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionSubhead = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionSubheadUL = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionSubhead != null) {
						descriptionSubhead.setVisibility(View.VISIBLE);
					}
					if (descriptionSubheadUL != null) {
						descriptionSubheadUL.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll offset is applied in a posted Runnable so it takes effect
							// after the new text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionSubhead != null) {
						descriptionSubhead.setVisibility(View.GONE);
					}
					if (descriptionSubheadUL != null) {
						descriptionSubheadUL.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Starts the fetch for pendingItem: live streams use MetadataTask, assets AssetInfoTask
		// and other items FileInfoLoader.
		case 3:
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips MetadataTask and shows the
					// info with empty metadata.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						trackInfoTask = new MetadataTask(new Audio239658_DownloadTrackInfoListener(this, item));
						trackInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					MetadataListener listener = new Audio239658_MetadataTrackInfoListener(this, item);
					if (item.isAsset()) {
						trackInfoTask = new AssetInfoTask(listener);
						try {
							String assetPath = item.uri;
							// Asset paths are prefixed with the playlist folder when one is set;
							// for example folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !("".equals(folder))) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							trackInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							// On an unopenable asset the progress dialog is replaced on the next
							// message loop pass, instead of inside onPrepareDialog, with the track's
							// own title and description.
							if (handler != null) {
								handler.post(new Audio239658_TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						trackInfoTask = new FileInfoLoader(listener);
						trackInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item an error Runnable is posted and the failure is logged.
				if (handler != null) {
					handler.post(new Audio239658_UnableToGetInfoRunnable(this));
				}
				Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}


	/**
	 * Returning from the write-settings screen, the storage step runs only if access was granted
	 * and both pending values are still set; otherwise they are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) 
				&&  (pendingRingtoneType != -1)) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE gives false.
	 */
	private boolean isPhoneCapable() {
		boolean isPhoneCapable = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				isPhoneCapable = false;
			}
		}
		return isPhoneCapable;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid position; live streams are refused,
	 * and a ringtone also needs telephony. The item, the playlist folder and the sound type go to
	 * SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item;
			Playlist p = playlist;
			if (p != null) {
				if (p.isValidIndex(position)) {
					item = p.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (isPhoneCapable() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.AUDIO_FOLDER", p.folder);
							intent.putExtra("com.dalvitix.dev16.greekaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getSoundTypeName(int type) {
		String soundTypeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	/**
	 * Builds "title (artist, album, year)" with empty parts left out, appends the URI for remote
	 * items and wraps the result in listening_to. For example title "Song", artist "A" and year
	 * "Y" give "Song (A, Y)"; without a title the URI alone is used.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";

					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}

					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				shareText = title;
			} else {
				String url = item.uri;
				if (url != null) {
					if (url.length() > 0) {
						shareText = item.uri;
					}
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Play hands the activity's playlist to the service and starts its current index; prev and
	 * next go to the service only when it holds this list, otherwise they move the local index and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A null playlist sends index 0.
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev16.greekaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio239658_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio239658");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes; any mode other than SEQUENTIAL counts as
				// on.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request is
	 * remembered in progressStartPending and started by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Always clears the deferred flag, so a spinner requested before the menu existed is not
	 * started later.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service; the disabled no-track state
	 * is shown whenever the service is absent or holds another list, and nothing happens if the
	 * layout has no seek bar.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no title view is cached or it shows
					// nothing or no_track, so an error message or restored text is kept.
					if ((trackTitleView == null) || (statusText == null)
							|| (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// While playing, progressUpdater takes over the position display once a
					// second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public void onProgressChanged(final SeekBar bar,
							final int progress, final boolean fromUser) {
						// Only user drags seek, and only when the service holds this list; the
						// time label follows the drag either way.
						if (fromUser && (audioService != null)) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							Audio239658.this.setCurrentTime(
									TimeFormat.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(final SeekBar bar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				// Also restarts the blinker and redraws the rows so no item keeps a play mark.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service position once a second and stops rescheduling once playback stops, the
	 * service is gone or onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS; the
	 * answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.action.LOAD", null, this, Audio239658_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME",
				"Audio239658_playlist.json");
		intent.putExtra(
				"com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * The playlist to save travels through the manager's static current playlist, set here before
	 * the service is started so the SAVE request finds it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev16.greekaudiobible.Audio239658.PlaylistManager.action.SAVE", null, this, Audio239658_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev16.greekaudiobible.PlaylistManager.extra.FILENAME", "Audio239658_playlist.json");
		Audio239658_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when the service plays an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds the very instance in the playlist field, which
				// both callers have just set to newPlaylist, the index mapping is skipped.
				if (!servicePlaylist.equals(playlist)) {
					// A service holding an unrelated list keeps it: nothing is handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when it still points at the service's
					// current item; otherwise that item is found in the new list by indexOf, then
					// by indexOfUri. For example an item at index 4 of the service's list that
					// sits at index 2 of the new one makes 2 current.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied onto the new list before the handoff.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The pause button shows only when asked for play and the service holds this list; the play
	 * button shows in every other case.
	 */
	private void updatePlayButtons(boolean play) {
		if (play && isServicePlayingPlaylist()) {
			play = true;
		} else {
			play = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
			// SHUFFLE only retints whatever drawable is set; SEQUENTIAL and other modes reset the
			// drawable and use the secondary colour.
			case SHUFFLE:
				shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Active modes use the accent colour and OFF the secondary one; ONE_TRACK swaps in the
	 * repeat-one drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Null or empty messages are skipped; the single Toast is created on first use.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; setCurrentTime works the same way.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and the no_track
	 * comparisons always see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the label.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Starts only once setCurrentTime has cached currentTimeView, and makes the label visible at
	 * the start.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
}
