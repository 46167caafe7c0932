package com.dalvitix.dev16.greekaudiobible;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps offline copies of remote tracks. The cache index (one CacheItem per track URI) is kept in
 * a file in the app's files folder; the copies themselves are fetched by FileDownloader into the
 * folder that cacheFile names. Bound by the screens, and started with the DOWNLOAD and DELETE
 * actions when they are not bound.
 */
public class AudioCacheService extends Service {
	private static final String ACTION_DOWNLOAD = "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.dalvitix.dev16.greekaudiobible.AudioCache.action.DELETE";
	private static final String EXTRA_AUTOPLAY = "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.dalvitix.dev16.greekaudiobible.extra.AUTOPLAY_INTENT";
	/** FileDownloader's error broadcast. */
	private static final String ACTION_DOWNLOAD_ERROR = "com.dalvitix.dev16.greekaudiobible.FileDownloader.broadcast.ERROR";
	private static final String DEFAULT_INDEX_FILE = "audio_cache.dat";
	private static final String CACHE_FOLDER = "audio_cache";
	private static final String PART_SUFFIX = ".part";

	/**
	 * Insertion order is kept, so the index file lists items in the order they were first added,
	 * and a reload keeps that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private String indexFile;
	private LocalBroadcastManager broadcastManager;

	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
			CacheItem item = uri != null ? items.get(uri) : null;

			// Only the downloads this service asked for, and that are still wanted, are taken.
			if (item == null || item.state != CacheItem.CacheState.QUEUED) {
				return;
			}

			if (FileDownloader.ACTION_DOWNLOADED.equals(intent.getAction())) {
				File part = new File(intent.getStringExtra(FileDownloader.EXTRA_TO_PATH));
				File copy = cacheFile(AudioCacheService.this, uri);

				// Any older copy is deleted first so the rename can put the new download in its
				// place.
				copy.delete();
				if (part.renameTo(copy)) {
					item.fileName = copy.getName();
					item.downloaded = true;
					item.state = CacheItem.CacheState.DOWNLOADED;
					// The index is saved before the autoplay intent is sent, so whatever that
					// intent starts sees the item as downloaded.
					save();

					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
					}
					return;
				}
			}

			// cancelled, failed, or the copy could not be put in place
			item.state = CacheItem.CacheState.NONE;
			save();
		}
	};

	/**
	 * The file where the offline copy of the track at uri is kept once its download has finished.
	 */
	static File cacheFile(Context context, String uri) {
		// The hash prefix keeps apart tracks whose URLs end in the same file name; e.g. a uri
		// ending in "ch1.mp3" gives "<hex of uri.hashCode()>_ch1.mp3". The same uri always maps to
		// the same file, which AudioService also checks.
		String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
		return new File(new File(context.getFilesDir(), CACHE_FOLDER), name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		IntentFilter filter = new IntentFilter(FileDownloader.ACTION_DOWNLOADED);
		filter.addAction(FileDownloader.ACTION_CANCELLED);
		filter.addAction(ACTION_DOWNLOAD_ERROR);
		// The default category is allowed so broadcasts that carry it still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(downloadReceiver, filter);

		selectFile(DEFAULT_INDEX_FILE);
	}

	@Override
	public void onDestroy() {
		broadcastManager.unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);

			if (uri != null && ACTION_DOWNLOAD.equals(intent.getAction())) {
				startDownload(uri, false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
						(PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
			} else if (uri != null && ACTION_DELETE.equals(intent.getAction())) {
				deleteFile(uri);
			}
		}
		// The service is not recreated after being killed unless start intents are still pending.
		return START_NOT_STICKY;
	}

	/**
	 * Makes fileName (in the files folder) the cache index, and loads what it holds.
	 */
	public void selectFile(String fileName) {
		// The in-memory index is replaced, not merged; a missing file leaves it empty, and nothing
		// is saved here.
		indexFile = fileName;
		items.clear();
		items.putAll(load(fileName));
	}

	/**
	 * Adds the items of another index file that the selected index does not hold yet, and saves
	 * the selected index.
	 */
	public void loadAndMerge(String fileName) {
		// On a duplicate uri the item already in the selected index wins.
		for (Map.Entry<String, CacheItem> entry : load(fileName).entrySet()) {
			if (!items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
		save();
	}

	/** True when the index holds an item for uri. */
	public boolean isReady(String uri) {
		return items.containsKey(uri);
	}

	public CacheItem getItem(String uri) {
		return items.get(uri);
	}

	/** The full path of a file in the cache folder. */
	public String getPath(String fileName) {
		return new File(new File(getFilesDir(), CACHE_FOLDER), fileName).getAbsolutePath();
	}

	public void setStatus(String uri, CacheItem.CacheState state) {
		itemFor(uri).state = state;
		save();
	}

	public void setDownloaded(String uri, boolean downloaded) {
		itemFor(uri).downloaded = downloaded;
		save();
	}

	/** Keeps the playback position (milliseconds) of a track. */
	public void setProgress(String uri, int position) {
		itemFor(uri).position = position;
		save();
	}

	/** Downloads the track now. */
	public void requestDownload(String uri) {
		startDownload(uri, false, false, null);
	}

	/**
	 * Queues the track; unless add is true (only add it to the queue), it is downloaded now. With
	 * autoPlay, autoplayIntent is sent once the copy is in place.
	 */
	public void startDownload(String uri, boolean add, boolean autoPlay, PendingIntent autoplayIntent) {
		// The item is marked QUEUED and saved before the downloader starts, since the receiver
		// drops results for items in any other state.
		itemFor(uri).state = CacheItem.CacheState.QUEUED;
		save();

		if (!add) {
			// The download goes to a ".part" file beside the copy and is renamed only once
			// complete, so cacheFile's path never holds half a track; AudioService plays that path
			// whenever it exists.
			File part = new File(cacheFile(this, uri).getPath() + PART_SUFFIX);
			part.getParentFile().mkdirs();

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
			intent.putExtra(FileDownloader.EXTRA_TO_PATH, part.getAbsolutePath());
			intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
			intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
			if (autoplayIntent != null) {
				intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}
			startService(intent);
		}
	}

	public void cancelDownload(String uri) {
		CacheItem item = items.get(uri);

		if (item != null && item.state == CacheItem.CacheState.QUEUED) {
			// The state is reset before the cancel is sent, so a DOWNLOADED broadcast that still
			// arrives is dropped by the receiver.
			item.state = CacheItem.CacheState.NONE;
			save();

			Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, this, FileDownloader.class);
			intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
			startService(intent);
		}
	}

	/**
	 * Deletes the offline copy of the track at uri and drops it from the index (in place of
	 * Context's deletion of a private file by name). True when there was a copy or an item.
	 */
	@Override
	public boolean deleteFile(String uri) {
		// Cancelling first leaves the item NONE, so a running download cannot put the copy back
		// after it is deleted.
		cancelDownload(uri);
		boolean deleted = cacheFile(this, uri).delete();

		if (items.remove(uri) != null) {
			save();
			deleted = true;
		}
		return deleted;
	}

	/**
	 * Creates and stores an item on first use; the callers save it.
	 */
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);

		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	private Map<String, CacheItem> load(String fileName) {
		Map<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();
		File file = getFileStreamPath(fileName);

		if (file.exists()) {
			try {
				byte[] bytes = new byte[(int) file.length()];
				InputStream in = new FileInputStream(file);
				try {
					int read = 0;
					while (read < bytes.length) {
						read += in.read(bytes, read, bytes.length - read);
					}
				} finally {
					in.close();
				}

				JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					CacheItem item = new CacheItem(object.getString("uri"));
					// A null fileName is left out when saved (JSONObject.put with null removes the
					// key) and reads back as null here.
					item.fileName = object.optString("fileName", null);
					// Any bad entry ends the load (an unknown state name throws
					// IllegalArgumentException), and only the items before it are kept.
					item.state = CacheItem.CacheState.valueOf(object.getString("state"));
					item.downloaded = object.getBoolean("downloaded");
					item.position = object.getInt("position");
					loaded.put(item.uri, item);
				}
			} catch (IOException | JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return loaded;
	}

	private void save() {
		// Before selectFile has run there is no index file, so changes stay in memory only.
		if (indexFile == null) {
			return;
		}

		try {
			JSONArray array = new JSONArray();
			for (CacheItem item : items.values()) {
				JSONObject object = new JSONObject();
				object.put("uri", item.uri);
				object.put("fileName", item.fileName);
				object.put("state", item.state.name());
				object.put("downloaded", item.downloaded);
				object.put("position", item.position);
				array.put(object);
			}

			OutputStream out = new FileOutputStream(getFileStreamPath(indexFile));
			try {
				out.write(array.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}
}
