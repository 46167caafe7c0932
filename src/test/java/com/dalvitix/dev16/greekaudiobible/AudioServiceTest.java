/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, pause, stop,
 * next and previous actions, then idling the main looper so the work and local broadcasts those
 * calls leave queued run before the assertions. setUp registers fake media for the three addresses
 * and a receiver that logs every state, text, position, track and error broadcast in arrival
 * order. The states helper pulls the STATE extra out of that log. Each test sets a playlist on the
 * service before sending actions, and reads results both from the service getters and from the
 * log. Playback time moves forward only when a test advances the looper's fake clock.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared start of the action, extra and broadcast names the service uses, so tests can build
     * them as PREFIX + "extra.…" or PREFIX + "broadcast.…".
     */
    private static final String PREFIX = "com.dalvitix.dev16.greekaudiobible.";
    /**
     * ShadowMediaPlayer matches a data source to the MediaInfo registered for it, so these
     * addresses only need to agree between setUp and the tests.
     */
    private static final String[] URLS = {
        "http://127.0.0.1:8/one.mp3", "http://127.0.0.1:8/two.mp3", "http://127.0.0.1:8/three.mp3" };

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; tests read the last entry or scan the list for an
     * action.
     */
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // Each track lasts 1000 ms with no preparation delay, so prepare completes when the
            // looper idles, and idling 1100 ms runs a track past its end to completion.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent that carries a category matches only a filter that lists it, so adding the
        // default category lets the receiver catch these broadcasts whether or not they carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, filter);
        // The service is created but not bound; tests call its methods on this instance as well as
        // sending it start commands.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist playlist(String id, String... urls) {
        List<AudioItem> items = new ArrayList<>();
        for (String url : urls) {
            // The title is the last path segment, so the item for two.mp3 is titled "two.mp3".
            // That is the text getNowPlayingText and the error message show later.
            items.add(new AudioItem(url, url.substring(url.lastIndexOf('/') + 1), null, AudioItem.Type.FILE));
        }
        Playlist playlist = new Playlist(items);
        // The id lets a test tell playlists apart when they come back through onPlaylistLoaded.
        playlist.id = id;
        return playlist;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, so pause, resume, next and previous act on
        // the current track.
        if (index >= 0) intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        // Flags 0 and start id 1; idle() then runs whatever the call left queued on the main
        // looper, so callers can assert right away.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String playing() {
        // Null while paused or stopped, so such a service never equals a URL in the assertions.
        return service.isPlaying() ? service.getCurrentItem().uri : null;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            // Skips every other action, giving only the sequence of STATE values, such as
            // Preparing then Playing.
            if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        }
        return states;
    }

    @Test
    public void playReachesPlayingWithBroadcastsAndNotification() {
        service.setPlaylist(playlist("p", URLS));
        // Index 1 selects URLS[1]. An http source counts as streaming, and its duration is the
        // 1000 ms from the media info.
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(URLS[1], playing());
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("two.mp3", service.getNowPlayingText());
        // Exactly two state changes: no other state comes before Preparing or between it and
        // Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(received.stream().anyMatch(i -> i.getAction().endsWith("TRACK_CHANGED")));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // seekTo is called outside send, so the looper is idled by hand before reading the newest
        // broadcast.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        Intent position = received.get(received.size() - 1);
        assertEquals(PREFIX + "broadcast.POSITION_CHANGED", position.getAction());
        assertEquals(400, position.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void aBundledTrackPlaysFromTheAssets() throws Exception {
        // a descriptor source is told apart by its offset: where the track lies in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        List<DataSource> sources = new ArrayList<>();
        // The provider answers for any source and records it, so the list shows exactly which
        // sources the player was handed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        Playlist bundled = new Playlist(List.of(new AudioItem("track_239626.ogg", "Track", null, AudioItem.Type.ASSET)));
        bundled.folder = "Audio239626/playlist_351623_214224_239626";
        service.setPlaylist(bundled);
        send(service.getPlayAction(), 0);

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        try (android.content.res.AssetFileDescriptor asset = context.getAssets().openFd(bundled.folder + "/track_239626.ogg")) {
            // A one-element list: the player got a single descriptor source for that asset, with
            // its offset and length inside the package, and no URL.
            assertEquals(List.of(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength())), sources);
        }
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumes() {
        service.setPlaylist(playlist("p", URLS));
        send(service.getPlayAction(), 0);
        // 300 ms of fake time pass while the track plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);

        assertTrue(service.isPaused());
        int position = service.getPosition();
        // The position includes at least the 300 ms idled before the pause.
        assertTrue(position >= 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Another 300 ms of fake time while paused leaves the position unchanged.
        assertEquals(position, service.getPosition());

        // Play with no index resumes the same track at the saved position instead of restarting
        // it.
        send(service.getPlayAction(), -1);
        assertEquals(URLS[0], playing());
        assertEquals(position, service.getPosition());
        // Resuming goes straight from Paused to Playing, with no second Preparing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("p", URLS);
        service.setPlaylist(list);
        // Starting on the last track, index 2, puts the repeat rules at the end of the list.
        send(service.getPlayAction(), 2);

        // OFF: nothing past the last track; the end of the last track stops
        send(service.getNextAction(), -1);
        assertEquals(URLS[2], playing());
        // 1100 ms is past the 1000 ms duration, so URLS[2] completes and, with nothing after it,
        // the service stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());

        // ALL_TRACKS: both ends wrap, and a finished track goes on to the next
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The service has stopped, so the track is started again before the wrapping is checked.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals(URLS[0], playing());
        send(service.getPreviousAction(), -1);
        assertEquals(URLS[2], playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(URLS[0], playing());

        // ONE_TRACK: a finished track plays again, next still moves on
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // URLS[0] completes again after 1100 ms and, under ONE_TRACK, replays instead of moving
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(URLS[0], playing());
        send(service.getNextAction(), -1);
        assertEquals(URLS[1], playing());
        // The mode set on the service still holds after a next action.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void nextAndPreviousFollowTheShuffledOrder() {
        Playlist list = playlist("p", URLS);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        list.shuffle();
        service.setPlaylist(list);
        // Playing index 1 matches the track the shuffled order begins with.
        send(service.getPlayAction(), 1);

        // the shuffled order starts at the track playing and visits each track once
        List<String> order = new ArrayList<>(List.of(playing()));
        send(service.getNextAction(), -1);
        order.add(playing());
        send(service.getNextAction(), -1);
        order.add(playing());
        assertEquals(URLS[1], order.get(0));
        // Three distinct URIs in three steps show that each track came once.
        assertEquals(3, new java.util.HashSet<>(order).size());
        send(service.getPreviousAction(), -1);
        // Previous steps back along the shuffled order, not the playlist order.
        assertEquals(order.get(1), playing());
        // after the last one, a finished track stops under OFF
        send(service.getNextAction(), -1);
        // The second next reaches order.get(2), the last in the shuffled order, so its completion
        // after 1100 ms stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void stopReleasesThePlayerAndTheNotification() {
        service.setPlaylist(playlist("p", URLS));
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        // Stop drops the current track as well, and the position is then reported as -1.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        // Foreground mode has ended and the service called stopSelf.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSourceThatFailsBroadcastsError() {
        String bad = "http://127.0.0.1:8/missing.mp3";
        // Setting this source on the shadow player throws the IOException, which the service turns
        // into an ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("not found"));
        service.setPlaylist(playlist("p", bad));
        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        Intent error = received.get(received.size() - 1);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        // The message is built from the item's title, "missing.mp3", taken from the last path
        // segment.
        assertEquals("Unable to play missing.mp3", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aLiveStreamShowsTheSongItsStationNames() throws Exception {
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The station serves this page on the stream's host; the test expects the service to fetch
        // it while the stream plays.
        station.createContext("/7.html", x -> {
            // The body is a comma-separated line ending in the song name the test expects to see.
            byte[] page = "<html><body>3,1,5,100,3,128,Song A</body></html>".getBytes("UTF-8");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        station.start();
        try {
            String stream = "http://127.0.0.1:" + station.getAddress().getPort() + "/stream";
            // One hour of media, so the stream cannot complete while the test waits.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
            Playlist radio = new Playlist(List.of(new AudioItem(stream, "Radio", null, AudioItem.Type.STREAM)));
            service.setPlaylist(radio);
            send(service.getPlayAction(), 0);

            // Waits up to 250 × 20 ms = 5 s of real time for the text to change from the item
            // title, idling the main looper each pass so results posted to it are delivered.
            for (int i = 0; i < 250 && service.getNowPlayingText().equals("Radio"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The song name is appended to the item title with " - ".
            assertEquals("Radio - Song A", service.getNowPlayingText());
            Intent last = received.get(received.size() - 1);
            // The newest broadcast carries the same text.
            assertEquals("Radio - Song A", last.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        } finally {
            // Stops at once, even if the test failed.
            station.stop(0);
        }
    }

    @Test
    public void aPlayRequestForAnotherPlaylistWaitsForItsLoad() {
        // The "load" action is only a marker for finding this intent among the started services.
        Intent load = new Intent("load", null, context, AudioService.class);
        // Asks for track 1 of a playlist with id "saved", which the service does not hold. It
        // passes the title to show meanwhile and a PendingIntent that loads the playlist.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
            .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
            .putExtra(PREFIX + "extra.PLAYLIST_ID", "saved")
            .putExtra(PREFIX + "extra.TITLE", "two.mp3")
            .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // Nothing is idled here, so the assertions below see only what onStartCommand did itself.
        service.onStartCommand(play, 0, 1);

        // the load request went out; the title shows meanwhile
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
            .anyMatch(i -> "load".equals(i.getAction())));
        assertEquals("two.mp3", service.getNowPlayingText());

        // A loaded playlist with a different id must not start playback.
        AudioService.onPlaylistLoaded(playlist("other", URLS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(playing());

        // A loaded playlist with the requested id is adopted and plays the requested track 1.
        AudioService.onPlaylistLoaded(playlist("saved", URLS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URLS[1], playing());
        assertEquals("saved", service.getPlaylist().id);
    }
}
