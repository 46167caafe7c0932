/*
 * Holds an unmodifiable copy of a screen's tracks, a current index and a play order, and moves
 * through them with next() and previous(). Those two map the current item to a play position and
 * back, and go through the order array only under SHUFFLE. PlaylistExpander builds a Playlist from
 * resource string arrays, fetching RSS feeds for EXPANDABLE entries, then copies its own fields
 * across in build(). PlaylistLoader writes a playlist as JSON, including its current index and
 * order, and reads it back; getPlaylist() rebuilds one only after load() has reached DONE.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, the current one, and the order they play in under the shuffle and
 * repeat modes.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/** Why the playlist moves on: the user asked (MANUAL), or the track finished (AUTOMATIC). */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public String id;
	public String title;
	public String description;
	public String author;
	public String artist;
	public String album;
	public String language;
	public String category;
	public String baseUrl;
	/** The assets folder that holds the bundled tracks ("" or null: the assets root). */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Unmodifiable, and the same length as order for the life of the object; nothing here replaces
	 * either one.
	 */
	private final List<AudioItem> items;
	private int[] order;				// the play order under SHUFFLE: order[k] is the k-th item played
	/**
	 * -1 means no current track. Only the constructor sets it, and only for an empty list, because
	 * setCurrentIndex rejects out-of-range values.
	 */
	private int currentIndex = -1;

	/**
	 * The list is copied, so later changes to the caller's list do not reach the playlist. The
	 * identity order means SEQUENTIAL and SHUFFLE play alike until shuffle() runs.
	 */
	Playlist(final List<AudioItem> items) {
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
		order = identity(items.size());
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size() { return items.size(); }

	public AudioItem getItem(final int index) { return isValidIndex(index) ? items.get(index) : null; }

	public String getUri(final int index) { return isValidIndex(index) ? items.get(index).uri : null; }

	public boolean isValidIndex(final int index) { return index >= 0 && index < items.size(); }

	public int getCurrentIndex() { return currentIndex; }

	/**
	 * An out-of-range index is ignored and the old current track stays. For example,
	 * setCurrentIndex(5) on 3 tracks changes nothing.
	 */
	public void setCurrentIndex(final int index) { if (isValidIndex(index)) currentIndex = index; }

	public boolean isCurrentIndex(final int index) { return isValidIndex(index) && index == currentIndex; }

	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	/**
	 * Returns the first track that isSameAs the given one, or -1 if there is none.
	 */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) return i;
		}
		return -1;
	}

	/**
	 * A null uri never matches, not even a track whose uri is null.
	 */
	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	/** A new random play order; the current track plays first, so it keeps playing. */
	public void shuffle() {
		// Example: 4 tracks with current 2 gives order = [2, then 0, 1 and 3 shuffled]. The array
		// is filled in place, so its length stays equal to the number of tracks.
		List<Integer> rest = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) if (i != currentIndex) rest.add(i);
		Collections.shuffle(rest, new Random());
		int k = 0;
		if (isValidIndex(currentIndex)) order[k++] = currentIndex;
		for (int i : rest) order[k++] = i;
	}

	/**
	 * Moves to the next track in play order. A finished track is repeated under ONE_TRACK; at the
	 * end the list starts again under ALL_TRACKS and stops otherwise.
	 * @return false when there is no next track (the current one stays).
	 */
	public boolean next(final AdvanceReason reason) {
		if (!isValidIndex(currentIndex)) return false;
		// A track that ends under ONE_TRACK plays again: currentIndex is unchanged and true is
		// returned. A MANUAL skip still advances.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return true;
		int position = playPosition() + 1;
		// Example: 3 tracks, SEQUENTIAL, current 2 gives position 3. Under ALL_TRACKS that wraps
		// to 0; otherwise the result is false and the current track is kept.
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		// Under SHUFFLE with order [2,0,3,1] and current 0, the position is 1, so the next
		// position is 2 and the next item is 3.
		currentIndex = itemAt(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first one only ALL_TRACKS wraps. */
	public boolean previous() {
		if (!isValidIndex(currentIndex)) return false;
		int position = playPosition() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			// Wrapping backwards lands on the last play position, which is not always the last
			// item under SHUFFLE.
			position = items.size() - 1;
		}
		currentIndex = itemAt(position);
		return true;
	}

	/**
	 * Converts the current item index into its place in play order. If the index is not found in
	 * order, the index itself is used as the position.
	 */
	private int playPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
		for (int k = 0; k < order.length; k++) if (order[k] == currentIndex) return k;
		return currentIndex;
	}

	private int itemAt(final int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/** The same list: same id and the same tracks in the same places. */
	public boolean isSamePlaylist(final Playlist other) {
		// Ids are compared null-safely. Checking sizes first keeps other.items.get(i) in range in
		// the loop.
		if (other == null || (id == null ? other.id != null : !id.equals(other.id)) || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) return false;
		}
		return true;
	}

	/** The same list, played in the same order. */
	public boolean hasSameOrder(final Playlist other) {
		// Under SEQUENTIAL the order array plays no part, so it is compared only when both
		// playlists shuffle.
		return isSamePlaylist(other) && shuffleMode == other.shuffleMode
				&& (shuffleMode != ShuffleMode.SHUFFLE || Arrays.equals(order, other.order));
	}

	/** Called before the comparisons above; they read only the playlists, so nothing needs preparing. */
	public static void checkState() {
	}

	/** Whether a screen's track arrays hold an entry that is expanded from what it points to. */
	public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Arrays of unequal length are checked only up to the shorter one. An EXPANDABLE entry
		// with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.of(types[i]) == AudioItem.Type.EXPANDABLE && !"".equals(files[i])) return true;
		}
		return false;
	}

	private static int[] identity(final int size) {
		int[] order = new int[size];
		for (int i = 0; i < size; i++) order[i] = i;
		return order;
	}

	/**
	 * Builds a playlist from a screen's four track arrays (files, titles, descriptions, types). An
	 * EXPANDABLE entry is a URL of an RSS feed: it is fetched and each item's enclosure becomes a
	 * remote track. If a feed cannot be had, build() gives null.
	 */
	public static class PlaylistExpander {
		public String id;
		public String title;
		public String description;
		public String author;
		public String artist;
		public String album;
		public String language;
		public String category;
		public String baseUrl;
		/** The assets folder of the bundled tracks: the built playlist's folder. */
		public String path;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public LoadMode loadMode = LoadMode.AUTOMATIC;

		/**
		 * Tracks build up across every addTracks call and go to the Playlist in build().
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * These flags are volatile, so a cancel() or a status check on another thread sees the
		 * loops' current values.
		 */
		private volatile boolean cancelled = false;
		private volatile boolean running = false;
		private volatile boolean started = false;
		/**
		 * Once set it stays true, so build() returns null even though the other entries were
		 * added.
		 */
		private boolean failed = false;

		public PlaylistExpander(final Context context) {
		}

		public PlaylistExpander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(final Context context, final int filesRes, final int titlesRes,
				final int descriptionsRes, final int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			// started stays true after the call. running is cleared in the finally, even when an
			// exception escapes.
			started = running = true;
			try {
				// Missing titles or descriptions become null. A cancel stops the loop, but the
				// tracks already added are kept.
				for (int i = 0; i < files.length && !cancelled; i++) {
					String title = i < titles.length ? titles[i] : null;
					String description = i < descriptions.length ? descriptions[i] : null;
					AudioItem.Type type = AudioItem.Type.of(i < types.length ? types[i] : null);
					if (type != AudioItem.Type.EXPANDABLE) {
						items.add(new AudioItem(files[i], title, description, type));
					} else {
						// A feed that fails does not stop the loop. Later entries are still read,
						// but the failure is recorded in failed.
						try {
							readFeed(files[i]);
						} catch (IOException | XmlPullParserException e) {
							e.printStackTrace();
							failed = true;
						}
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		private void readFeed(final String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and each read give up after 15 seconds, and the resulting IOException
			// marks the expander as failed.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the charset from the XML itself.
				parser.setInput(connection.getInputStream(), null);
				String itemTitle = null, itemDescription = null, enclosure = null;
				boolean inItem = false;
				// A cancel stops the parse between events, and tracks from items already closed
				// remain.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					// getName() gives null for text events, and "item".equals(null) is false, so
					// these events are skipped.
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							inItem = true;
							// The values are reset at each item start, so an item without an
							// enclosure does not inherit the values of the one before it.
							itemTitle = itemDescription = enclosure = null;
						} else if (inItem && "title".equals(name)) {
							itemTitle = parser.nextText();
						} else if (inItem && "description".equals(name)) {
							itemDescription = parser.nextText();
						} else if (inItem && "enclosure".equals(name)) {
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						// An item without an enclosure url adds no track. Its title and
						// description are dropped.
						if (enclosure != null) items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Type.FILE));
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when cancelled or when a feed could not be read. */
		public Playlist build() {
			if (cancelled || failed) return null;
			Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artist = artist;
			playlist.album = album;
			playlist.language = language;
			playlist.category = category;
			playlist.baseUrl = baseUrl;
			playlist.folder = path;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.loadMode = loadMode;
			// A non-empty Playlist starts at index 0, so shuffle() keeps the first track first in
			// play order.
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}

		public void cancel() { cancelled = true; }

		public boolean isCancelled() { return cancelled; }

		public boolean isRunning() { return running; }

		/**
		 * True until addTracks has started or cancel() has been called.
		 */
		public boolean isPending() { return !started && !cancelled; }
	}

	/**
	 * Saves a playlist as JSON in the app's files folder and loads it back, with the file's
	 * lastModified time. Setting state to STOPPED cancels a load.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, STOPPED }

		/**
		 * Other threads may set STOPPED. begin() and end() check and set state under the lock, and
		 * neither overwrites STOPPED.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** The time the loaded file was last written, in milliseconds. */
		public long timestamp;

		/**
		 * Read only by save(). With the no-argument constructor it is null, and save() then ends
		 * in FAILED through its RuntimeException handler.
		 */
		private Playlist playlist;
		/**
		 * Set by load() and read by getPlaylist(). It keeps the last successful load when a later
		 * load stops early.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/** @throws java.io.FileNotFoundException when there is no such file. */
		public void load(final Context context, final String filename) throws IOException {
			File file = new File(context.getFilesDir(), filename);
			// If stopped, it returns without reading and without an exception.
			if (!begin(LoadState.LOADING)) return;
			try (InputStream in = new FileInputStream(file)) {
				// timestamp is taken before reading, so it is set even when the read or parse
				// later fails.
				timestamp = file.lastModified();
				java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				// STOPPED is checked between 8 KiB chunks. After a stop the method returns with
				// json unchanged and the state still STOPPED.
				for (int n; (n = in.read(chunk)) > 0 && state != LoadState.STOPPED; ) buffer.write(chunk, 0, n);
				if (state == LoadState.STOPPED) return;
				json = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
				end(LoadState.DONE);
			} catch (JSONException e) {
				end(LoadState.FAILED);
				throw new IOException("not a playlist: " + filename, e);
			} catch (IOException e) {
				end(LoadState.FAILED);
				throw e;
			}
		}

		public void save(final Context context, final String filename) throws IOException {
			if (!begin(LoadState.SAVING)) return;
			try {
				JSONObject out = new JSONObject();
				// JSONObject.put with a null value removes the key, so null fields are absent from
				// the file and come back as null through optString.
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("author", playlist.author);
				out.put("artist", playlist.artist);
				out.put("album", playlist.album);
				out.put("language", playlist.language);
				out.put("category", playlist.category);
				out.put("baseUrl", playlist.baseUrl);
				out.put("folder", playlist.folder);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				// The current index and order are saved, so a reload resumes at the same track and
				// in the same shuffle order.
				out.put("currentIndex", playlist.currentIndex);
				JSONArray order = new JSONArray();
				for (int i : playlist.order) order.put(i);
				out.put("order", order);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type == null ? null : item.type.name());
					tracks.put(track);
				}
				out.put("tracks", tracks);
				File file = new File(context.getFilesDir(), filename);
				// The JSON goes to a temporary file first, so the target is replaced only after
				// the whole text has been written.
				File temp = new File(context.getFilesDir(), filename + ".tmp");
				try (OutputStream os = new FileOutputStream(temp)) {
					os.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				if (!temp.renameTo(file)) throw new IOException("cannot write " + file);
				end(LoadState.DONE);
			} catch (JSONException | IOException | RuntimeException e) {
				end(LoadState.FAILED);
				// Every failure leaves the method as an IOException, with JSON and runtime errors
				// wrapped.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/** The loaded playlist (null unless a load has finished). */
		public Playlist getPlaylist(final Context context) {
			// Returns null when no load has finished, or when the last one was stopped or failed.
			if (json == null || state != LoadState.DONE) return null;
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					String type = track.optString("type", null);
					items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), type == null ? null : AudioItem.Type.valueOf(type)));
				}
				Playlist loaded = new Playlist(items);
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.artist = json.optString("artist", null);
				loaded.album = json.optString("album", null);
				loaded.language = json.optString("language", null);
				loaded.category = json.optString("category", null);
				loaded.baseUrl = json.optString("baseUrl", null);
				loaded.folder = json.optString("folder", null);
				// A missing or unknown mode name throws; the catch then marks the loader FAILED.
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray order = json.getJSONArray("order");
				// A saved order is used only when its length matches the tracks. Otherwise the
				// constructor's identity order stays.
				if (order.length() == items.size()) {
					for (int i = 0; i < order.length(); i++) loaded.order[i] = order.getInt(i);
				}
				// An out-of-range index is ignored, leaving 0, or -1 for an empty list.
				loaded.setCurrentIndex(json.optInt("currentIndex", 0));
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				// This is set directly rather than through end(). Because state is no longer DONE,
				// later calls return null.
				state = LoadState.FAILED;
				return null;
			}
		}

		private synchronized boolean begin(final LoadState running) {
			if (state == LoadState.STOPPED) return false;
			state = running;
			return true;
		}

		private synchronized void end(final LoadState result) {
			// A stop that arrives during the work wins over the result.
			if (state != LoadState.STOPPED) state = result;
		}

		public boolean isCancelled() { return state == LoadState.STOPPED; }

		public boolean hasFailed() { return state == LoadState.FAILED; }

		public boolean isLoading() { return state == LoadState.LOADING; }

		public boolean isSaving() { return state == LoadState.SAVING; }

		public boolean isRunning() { return isLoading() || isSaving(); }

		public boolean isPending() { return state == LoadState.PENDING; }
	}
}
