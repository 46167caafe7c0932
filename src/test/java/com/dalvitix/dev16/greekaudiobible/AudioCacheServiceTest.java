/*
 * Tests AudioCacheService against a local HttpServer that serves a fixed audio body. runDownload
 * takes the FileDownloader request that the cache started, runs it as a service, and polls the
 * main looper until the item leaves QUEUED. The tests cover a successful download played from its
 * copy and then deleted, a failed download, the resume position that AudioService records through
 * a bound cache, and an index file that a second cache merges.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 50000 bytes with a repeating 0..255 pattern (set in setUp), so a byte-for-byte comparison
     * catches truncation or reordering.
     */
    private static final byte[] AUDIO = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 lets the system choose a free port; url is built from the port the server got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so any other path, such as missing.mp3, gets an error
        // reply.
        server.createContext("/track.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, AUDIO.length);
            x.getResponseBody().write(AUDIO);
            x.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the download the cache service asked FileDownloader for, until its state settles. */
    private void runDownload() throws Exception {
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // Runs FileDownloader with the cache's own intent, as the system would.
        Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // Polls up to 250 times, 20 ms apart (about 5 seconds), idling the main looper so that
        // results posted from the download thread reach the cache.
        for (int i = 0; i < 250 && cache.getItem(url).state == CacheItem.CacheState.QUEUED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadMarksTheItemAndPlaybackUsesTheCopy() throws Exception {
        Intent play = new Intent("play", null, app, AudioService.class);
        cache.startDownload(url, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        // isReady already holds once the download has been asked for, before any byte arrives.
        assertTrue(cache.isReady(url));
        runDownload();

        CacheItem item = cache.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File copy = new File(cache.getPath(item.fileName));
        assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
        // the autoplay request goes out once the copy is there
        assertEquals("play", shadowOf(app).getNextStartedService().getAction());

        // only the copy is known to the player: playing it proves the copy is used
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist playlist = new Playlist(List.of(new AudioItem(url, "track", null, AudioItem.Type.FILE)));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        // Index 0 picks the playlist's only track.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
            .putExtra("com.dalvitix.dev16.greekaudiobible.extra.TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        assertTrue(cache.deleteFile(url));
        assertFalse(copy.exists());
        assertFalse(cache.isReady(url));
    }

    @Test
    public void aFailedDownloadLeavesNoCopy() throws Exception {
        // No context serves this path, so the download fails.
        url = url.replace("track.mp3", "missing.mp3");
        cache.requestDownload(url);
        runDownload();

        assertEquals(CacheItem.CacheState.NONE, cache.getItem(url).state);
        assertFalse(cache.getItem(url).downloaded);
        assertFalse(AudioCacheService.cacheFile(app, url).exists());
    }

    @Test
    public void aTrackResumesWhereItWasLeft() {
        // Binding AudioService to this same cache instance lets the positions it saves be read
        // back from cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist(List.of(new AudioItem(url, "track", null, AudioItem.Type.FILE))));
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);

        service.onStartCommand(play, 0, 1);
        // Plays for 400 ms; stopping then stores that position in the cache item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        service.onStartCommand(new Intent(service.getStopAction(), null, app, AudioService.class), 0, 2);
        assertEquals(400, cache.getItem(url).position);

        service.onStartCommand(play, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getPosition());
        // a finished track starts from the beginning next time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(service.isStopped());
        assertEquals(0, cache.getItem(url).position);
    }

    @Test
    public void theIndexIsKeptInItsFileAndMergesAnother() {
        // These entries are set before selectFile, while the cache still uses its default index.
        cache.setDownloaded("http://127.0.0.1/a.mp3", true);
        cache.setProgress("http://127.0.0.1/a.mp3", 1500);
        cache.selectFile("screen_cache.dat");
        cache.setStatus("http://127.0.0.1/b.mp3", CacheItem.CacheState.QUEUED);
        // A downloaded flag on its own does not make the track ready.
        assertFalse(cache.isReady("http://127.0.0.1/a.mp3"));

        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        // The merge returns a's progress and flag, set before selectFile, and b's state, set after
        // it, so the selected file ends up holding both.
        other.loadAndMerge("screen_cache.dat");
        assertEquals(1500, other.getItem("http://127.0.0.1/a.mp3").position);
        assertTrue(other.getItem("http://127.0.0.1/a.mp3").downloaded);
        assertEquals(CacheItem.CacheState.QUEUED, other.getItem("http://127.0.0.1/b.mp3").state);
    }
}
