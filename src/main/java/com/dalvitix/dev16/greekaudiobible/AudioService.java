package com.dalvitix.dev16.greekaudiobible;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist through MediaPlayer: a bundled track from the assets, the offline copy of a
 * remote track when AudioCacheService has one, or the remote URL. Bound by the screens and started
 * with the play / pause / stop / next / previous actions; reports through local broadcasts and
 * shows a notification with controls while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.dalvitix.dev16.greekaudiobible.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	private static final String BROADCAST_PREFIX = "com.dalvitix.dev16.greekaudiobible.broadcast.";
	private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.dalvitix.dev16.greekaudiobible.extra.";
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

	/** How often the status page of a live stream's station is read again while it plays. */
	private static final long STATION_REFRESH_MS = 30000;
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static calls. */
	private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

	/**
	 * Position (milliseconds) at which the next track that starts begins, used up when it starts;
	 * 0 lets it begin where it was left (AudioCacheService keeps that).
	 */
	public int startPosition;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private String nowPlayingText = "";
	/**
	 * Echoed in every state broadcast; kept when a play or bind intent does not carry it.
	 */
	int playerType;

	/** The cache service, which keeps where each track was left; null until it is bound. */
	private AudioCacheService cache;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof ServiceBinder) {
				// A binder of another kind leaves cache null.
				cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	private final Runnable stationReader = new Runnable() {
		@Override
		public void run() {
			readStation();
		}
	};

	/** Set while a play request waits for its playlist to be loaded (see onPlaylistLoaded). */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = new WeakReference<AudioService>(this);
		// The cache service is created on demand; until it connects, positions are neither kept
		// nor used.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// The position is kept before the cache is unbound, since savePosition needs the cache.
		leaveTrack();
		unbindService(cacheConnection);
		stopForeground(true);
		// Only cleared when it still points here, so a newer instance stays reachable.
		if (running.get() == this) {
			running.clear();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// With no index, -1 plays the current track.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

			// A playlist other than the one held is loaded first; with no playlist id the held
			// playlist is used.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(playlistId, index, intent);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// When next or previous returns false, nothing is started.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				startCurrentTrack();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				startCurrentTrack();
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The track the player holds, or else the playlist's current one. */
	public AudioItem getCurrentItem() {
		if (currentItem != null) {
			return currentItem;
		}
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/**
	 * Turns off (or on) the start that a play request waiting for its playlist makes once the
	 * playlist is loaded.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the player holds a prepared track (playing or paused). */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** True when the current track plays from the network rather than from a local file. */
	public boolean isStreaming() {
		return streaming && state != PlaybackState.Stopped;
	}

	/** Milliseconds into the current track, or -1 without one. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** Length of the current track in milliseconds, or -1 without one (or for a live stream). */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
		} else {
			// Without a prepared track the position is kept for the next start (see onPrepared).
			startPosition = position;
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * Called by the playlist managers when a playlist has been loaded: a play request that waits
	 * for it starts now.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = running.get();

		if (service != null && loaded != null) {
			// Posted to the main looper, where onStartCommand also changes these fields.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A playlist with another id is ignored; with autoPlay turned off it is taken
					// but not started.
					if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.playlist = loaded;

						if (service.autoPlay) {
							service.autoPlay = false;
							service.play(service.pendingIndex);
						}
					}
				}
			});
		}
	}

	/**
	 * Called by the playlist managers with a playlist as it was before it was expanded: while the
	 * player is stopped, the service lets go of that playlist, so the screen hands over the
	 * expanded one.
	 */
	static void onPlaylistExpanded(final Playlist original) {
		final AudioService service = running.get();

		if (service != null && original != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A playing or paused service keeps its playlist.
					if (service.state == PlaybackState.Stopped && service.playlist != null
							&& service.playlist.isSamePlaylist(original)) {
						service.playlist = null;
					}
				}
			});
		}
	}

	private void waitForPlaylist(String playlistId, int index, Intent intent) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

		// The old track is left and its position kept before the wait starts.
		leaveTrack();
		setState(PlaybackState.Stopped);
		if (loadIntent == null) {
			sendError(getString(R.string.audio_error_no_playlist));
			return;
		}

		pendingPlaylistId = playlistId;
		pendingIndex = index;
		autoPlay = true;
		// The title is shown as now playing while the playlist loads.
		setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));

		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent clears the wait, so a later load does not start playing.
			pendingPlaylistId = null;
			autoPlay = false;
			sendError(getString(R.string.audio_error_no_playlist));
		}
	}

	/** Plays the track at index; a paused current track resumes; -1 stands for the current one. */
	private void play(int index) {
		if (playlist == null) {
			sendError(getString(R.string.audio_error_no_playlist));
			return;
		}

		if (index == -1) {
			index = playlist.getCurrentIndex();
		}

		AudioItem current = playlist.getCurrentItem();

		// Only a paused player on the same index and same track resumes; otherwise the track
		// starts afresh, from its kept position.
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
				&& current != null && current.isSameAs(currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			// Restarts station polling, which stops on its own while paused.
			readStation();
		} else if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			startCurrentTrack();
		} else {
			sendError(getString(R.string.audio_error_no_track));
		}
	}

	private void startCurrentTrack() {
		AudioItem item = playlist.getCurrentItem();

		// The old track's position is kept before currentItem changes.
		leaveTrack();
		currentItem = item;
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}

		setNowPlayingText(nameOf(item));
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU awake while playing with the screen off; this needs the WAKE_LOCK
		// permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);

		try {
			File copy = item.isAsset() ? null : AudioCacheService.cacheFile(this, item.uri);
			streaming = false;

			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist's folder: folder "nt" and uri
				// "john.mp3" open "nt/john.mp3".
				AssetFileDescriptor descriptor = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// MediaPlayer keeps its own handle, so the descriptor can be closed once
				// setDataSource returns.
				descriptor.close();
			} else if (copy.exists()) {
				player.setDataSource(copy.getAbsolutePath());
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		CacheItem saved = cache != null && currentItem != null ? cache.getItem(currentItem.uri) : null;
		// startPosition wins when above 0, else the kept position; e.g. startPosition 0 and a kept
		// 90000 seek to 1:30.
		int start = startPosition > 0 ? startPosition : saved != null ? saved.position : 0;

		if (start > 0) {
			mediaPlayer.seekTo(start);
		}
		startPosition = 0;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		readStation();
	}

	/**
	 * For a live stream, shows the song its station names on its status page, read now and then
	 * again while the stream plays.
	 */
	private void readStation() {
		final AudioItem item = currentItem;

		// Removed first so at most one polling chain runs.
		handler.removeCallbacks(stationReader);
		if (item == null || item.type == null || !item.type.isLiveStream()) {
			return;
		}

		new MetadataTask(new MetadataTask.LoadListener() {
			@Override
			public void onLoaded(ShoutcastInfo info) {
				// A late result for another track, or one arriving while not playing, is dropped
				// and not rescheduled, which ends the chain.
				if (item != currentItem || state != PlaybackState.Playing) {
					return;
				}

				String song = info != null ? info.getSongTitle().trim() : "";
				// E.g. title "Station" and song "Hymn" give "Station - Hymn"; an empty song leaves
				// the name alone.
				String text = song.length() > 0 ? nameOf(item) + " - " + song : nameOf(item);
				if (!text.equals(nowPlayingText)) {
					setNowPlayingText(text);
					updateNotification();
				}
				// Only a successful read schedules the next; after an error, polling stops until
				// the next resume or track start.
				handler.postDelayed(stationReader, STATION_REFRESH_MS);
			}

			@Override
			public void onError(String url, int code) {
			}
		}).execute(item.uri);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Kept first because releasePlayer clears currentItem.
		AudioItem finished = currentItem;

		releasePlayer();
		// A finished track starts from the beginning next time.
		savePosition(finished, 0);
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			startCurrentTrack();
		} else {
			// When there is no next track the service stops itself.
			halt();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
		broadcast(intent);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			// Kept at every pause, so the position survives if the service is killed.
			savePosition(currentItem, player.getCurrentPosition());
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		leaveTrack();
		halt();
	}

	private void halt() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// A started service ends here; one still bound lives until it is unbound.
		stopSelf();
	}

	private void fail() {
		// Kept first because halt clears currentItem.
		AudioItem item = currentItem;

		halt();
		sendError(getString(R.string.audio_error_unable_to_play, item != null ? nameOf(item) : ""));
	}

	private static String nameOf(AudioItem item) {
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	/** Keeps where a track (other than a live stream) was left, so that it resumes there. */
	private void savePosition(AudioItem item, int position) {
		// Live streams have no position to resume; a track with no type is still kept.
		if (cache != null && item != null && (item.type == null || !item.type.isLiveStream())) {
			cache.setProgress(item.uri, position);
		}
	}

	/** Lets go of the track the player holds, keeping where it was left. */
	private void leaveTrack() {
		// A player still preparing has no position to keep.
		if (player != null && hasTrack()) {
			savePosition(currentItem, player.getCurrentPosition());
		}
		releasePlayer();
	}

	private void releasePlayer() {
		handler.removeCallbacks(stationReader);
		if (player != null) {
			player.release();
			player = null;
		}
		currentItem = null;
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";

		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;

		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);

		updateNotification();
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries the default category, so receivers' filters must allow it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** A notification with the transport controls while a track is loaded; none when stopped. */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			stopForeground(true);
			return;
		}

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist from API 26; creating an existing one again does not change its
		// importance.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}

		// Preparing counts as playing here, so the notification shows a pause control.
		boolean playing = state != PlaybackState.Paused;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_audio)
				.setContentTitle(nowPlayingText)
				.setContentText(getString(playing ? R.string.audio_notification_playing : R.string.audio_notification_paused))
				.setOngoing(playing)
				.setOnlyAlertOnce(true)
				.addAction(0, getString(R.string.audio_previous), controlIntent(ACTION_PREVIOUS))
				.addAction(0, getString(playing ? R.string.audio_pause : R.string.audio_play),
						controlIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
				.addAction(0, getString(R.string.audio_next), controlIntent(ACTION_NEXT))
				.addAction(0, getString(R.string.audio_stop), controlIntent(ACTION_STOP));

		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}

		// While playing, the service is in the foreground with an ongoing notification; when
		// paused it leaves the foreground but keeps a notification that can be swiped away.
		if (playing) {
			startForeground(NOTIFICATION_ID, builder.build());
		} else {
			stopForeground(false);
			manager.notify(NOTIFICATION_ID, builder.build());
		}
	}

	private PendingIntent controlIntent(String action) {
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
				PendingIntent.FLAG_IMMUTABLE);
	}
}
