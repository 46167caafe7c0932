/*
 * Runs Audio239626_PlaylistManager as a service for EXPAND, SAVE, LOAD and CANCEL requests, and
 * checks its broadcasts, its static current playlist and getStatus. setUp clears the static
 * current playlist, which outlives each service instance, and logs the five result broadcasts. run
 * starts one service, and next takes broadcasts off the log in order, polling in real time while
 * idling the main looper. serveFeed starts a local RSS feed with two episodes, or an error code
 * with no body, for the tests that need it.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Audio239626_PlaylistManager's LOAD, SAVE and EXPAND, run through the service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The name of the file written to and read from the app's files directory.
	 */
	private static final String FILE = "Audio239626_playlist.json";
	/**
	 * Two episodes, only the first with a description. Their enclosures use port 8089, the port
	 * serveFeed binds.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
			+ "<item><title>Episode 1</title><description>First</description>"
			+ "<enclosure url=\"http://127.0.0.1:8089/audio/ep1.ogg\" type=\"audio/ogg\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1:8089/audio/ep2.ogg\" type=\"audio/ogg\"/></item>"
			+ "</channel></rss>";

	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Context context;
	private HttpServer server;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(Audio239626_PlaylistManager.getActionPrefix() + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent intent) { broadcasts.add(intent); }
		}, filter);
		// The current playlist is static, so it is reset here; otherwise a test would see the one
		// the previous test left.
		Audio239626_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		if (server != null) server.stop(0);
	}

	/** Starts the manager with the intent and gives its first broadcast. */
	private Intent run(final Intent intent) throws InterruptedException {
		Robolectric.buildService(Audio239626_PlaylistManager.class, intent).create().startCommand(0, 1);
		return next();
	}

	private Intent next() throws InterruptedException {
		// Up to 200 × 25 ms = 5 s of real time.
		for (int i = 0; i < 200 && broadcasts.isEmpty(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no broadcast", !broadcasts.isEmpty());
		// Removing the broadcast means the next call returns the one after it.
		return broadcasts.remove(0);
	}

	private static void assertBroadcast(final String name, final Intent broadcast) {
		assertEquals(Audio239626_PlaylistManager.getActionPrefix() + "broadcast." + name, broadcast.getAction());
	}

	private PlaylistStatus status() {
		return Audio239626_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
	}

	private Playlist screenPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.id = "Audio239626";
		expander.path = "Audio239626/playlist_351623_214224_239626";
		return expander.build();
	}

	private Intent expandIntent() {
		Intent intent = new Intent(Audio239626_PlaylistManager.ACTION_EXPAND, null, context, Audio239626_PlaylistManager.class);
		// Each extra names a string-array resource holding one field of the tracks.
		intent.putExtra(Audio239626_PlaylistManager.EXTRA_FILES_RESID, R.array.Audio239626_track_files);
		intent.putExtra(Audio239626_PlaylistManager.EXTRA_TITLES_RESID, R.array.Audio239626_track_titles);
		intent.putExtra(Audio239626_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, R.array.Audio239626_track_descriptions);
		intent.putExtra(Audio239626_PlaylistManager.EXTRA_TRACK_TYPES_RESID, R.array.Audio239626_track_types);
		return intent;
	}

	private void serveFeed(final int code) throws Exception {
		// Binds the fixed port 8089 rather than a free one, since the test passes no feed address
		// to the manager.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8089), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends no body, used for every code other than 200.
			exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
			if (code == 200) {
				try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
			}
			exchange.close();
		});
		server.start();
	}

	@Test
	public void expandFetchesTheFeedAndSavesTheResult() throws Exception {
		serveFeed(200);
		Audio239626_PlaylistManager.setCurrentPlaylist(screenPlaylist());
		Intent intent = expandIntent();
		intent.putExtra(Audio239626_PlaylistManager.EXTRA_FILENAME, FILE);
		intent.putExtra(Audio239626_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

		assertBroadcast("PLAYLIST_EXPANDED", run(intent));
		Playlist expanded = Audio239626_PlaylistManager.getCurrentPlaylist();
		// Five items: items 0 and 2 are an asset and a live stream, and the feed's two episodes
		// follow at 3 and 4, in feed order.
		assertEquals(5, expanded.size());
		assertTrue(expanded.getItem(0).isAsset());
		assertTrue(expanded.getItem(2).type.isLiveStream());
		assertEquals("http://127.0.0.1:8089/audio/ep1.ogg", expanded.getItem(3).uri);
		assertEquals("Episode 2", expanded.getItem(4).title);
		assertEquals("Audio239626/playlist_351623_214224_239626", expanded.folder);

		assertBroadcast("PLAYLIST_SAVED", next());
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(new File(context.getFilesDir(), FILE).exists());
	}

	@Test
	public void expandThatCannotFetchTheFeedIsAnError() throws Exception {
		serveFeed(404);
		Audio239626_PlaylistManager.setCurrentPlaylist(screenPlaylist());

		Intent error = run(expandIntent());
		assertBroadcast("ERROR", error);
		// The status name in the broadcast and the status from getStatus agree.
		assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(Audio239626_PlaylistManager.EXTRA_STATUS));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void expandAfterACancelIsReportedCancelledOnce() throws Exception {
		Audio239626_PlaylistManager.setCurrentPlaylist(screenPlaylist());
		ServiceController<Audio239626_PlaylistManager> manager = Robolectric.buildService(Audio239626_PlaylistManager.class,
				new Intent(Audio239626_PlaylistManager.ACTION_CANCEL, null, context, Audio239626_PlaylistManager.class)).create().startCommand(0, 1);
		// The same instance gets the cancel first and the expand second, and the expand must still
		// end as cancelled.
		manager.withIntent(expandIntent()).startCommand(0, 2);

		Intent error = next();
		assertBroadcast("ERROR", error);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(Audio239626_PlaylistManager.EXTRA_STATUS));
		// Waiting 200 ms more shows that no second broadcast follows the cancelled one.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("also " + broadcasts, broadcasts.isEmpty());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	private void save() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio239626", "Saved");
		Playlist playlist = expander.addTracks(context, R.array.Audio239626_track_files, R.array.Audio239626_track_titles,
				R.array.Audio239626_track_descriptions, R.array.Audio239626_track_types).build();
		assertNotNull(playlist);
		Audio239626_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Test
	public void saveThenLoadGivesAFreshPlaylist() throws Exception {
		serveFeed(200);
		save();
		Intent saveIntent = new Intent(Audio239626_PlaylistManager.ACTION_SAVE, null, context, Audio239626_PlaylistManager.class);
		saveIntent.putExtra(Audio239626_PlaylistManager.EXTRA_FILENAME, FILE);
		assertBroadcast("PLAYLIST_SAVED", run(saveIntent));
		// Cleared so that the playlist can only come back by reading the file.
		Audio239626_PlaylistManager.setCurrentPlaylist(null);

		Intent loaded = run(Audio239626_PlaylistManager.createLoadIntent(context, FILE));
		assertBroadcast("PLAYLIST_LOADED", loaded);
		// FRESH because the file was written moments ago.
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = Audio239626_PlaylistManager.getCurrentPlaylist();
		// The broadcast carries the loaded playlist's id.
		assertEquals("Audio239626", loaded.getStringExtra(Audio239626_PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(5, playlist.size());
		assertEquals("Saved", playlist.title);
	}

	@Test
	public void loadOfAStaleFileIsNotLoaded() throws Exception {
		serveFeed(200);
		save();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(Audio239626_PlaylistManager.getCurrentPlaylist());
		loader.save(context, FILE);
		File file = new File(context.getFilesDir(), FILE);
		// Dates the file 2 h = 7,200,000 ms back, older than the 3,600,000 ms (one hour) maximum
		// age set below, so the load reports STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000L));

		Intent load = new Intent(Audio239626_PlaylistManager.ACTION_LOAD, null, context, Audio239626_PlaylistManager.class);
		load.putExtra(Audio239626_PlaylistManager.EXTRA_FILENAME, FILE);
		load.putExtra(Audio239626_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000L);
		Intent notLoaded = run(load);
		assertBroadcast("PLAYLIST_NOT_LOADED", notLoaded);
		assertEquals(PlaylistStatus.STALE.name(), notLoaded.getStringExtra(Audio239626_PlaylistManager.EXTRA_STATUS));
	}

	@Test
	public void loadOfAMissingFileIsNotFound() throws Exception {
		// createLoadIntent for a file that was never written leaves the status NOT_FOUND.
		Intent notLoaded = run(Audio239626_PlaylistManager.createLoadIntent(context, "none.json"));
		assertBroadcast("PLAYLIST_NOT_LOADED", notLoaded);
		assertEquals(PlaylistStatus.NOT_FOUND, status());
	}
}
