/*
 * Runs each background track-info task through to its listener and checks the one result it
 * delivers. AssetInfoTask reads tags that Robolectric's ShadowMediaMetadataRetriever holds for a
 * data source. FileInfoLoader reads a hand-built ID3v2.3 file served on loopback. MetadataTask
 * reads a station's status, either from ShoutcastStation or from a plain page. Every task goes
 * through run; station failures reach errors as "url code", and tearDown stops the loopback server
 * and calls ShoutcastStation.stop.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    /**
     * Holds whatever either listener delivers, a null result included; run clears it before each
     * task.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * run does not clear this, so a test sees every station error since it began.
     */
    private final List<String> errors = new ArrayList<>();

    private final MetadataListener metadataListener = results::add;
    private final MetadataTask.LoadListener stationListener = new MetadataTask.LoadListener() {
        @Override
        public void onLoaded(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            errors.add(url + " " + code);
        }
    };

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        ShoutcastStation.stop();
    }

    /**
     * Waits at most 10 seconds for the task, then idles the main looper so any listener call
     * posted there runs. Exactly one delivery must follow, and the test checks that delivery, not
     * the task's return value.
     */
    private Object run(TrackInfoTask<?> task, Object param) throws Exception {
        results.clear();
        task.execute(param).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * Writes a 64-byte zero-filled temp file; tests register metadata and exceptions under a
     * DataSource built from this same descriptor, offset 0 and length 64.
     */
    private AssetFileDescriptor asset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor afd = asset();
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gospels");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        TrackMetadata metadata = (TrackMetadata) run(new AssetInfoTask(metadataListener), afd);

        assertEquals("Choir", metadata.artist);
        assertEquals("Gospels", metadata.album);
        assertEquals("2001", metadata.year);
        // No title was registered, so the task yields an empty string rather than null.
        assertEquals("", metadata.title);
    }

    @Test
    public void unreadableAssetGivesNull() throws Exception {
        AssetFileDescriptor afd = asset();
        // Makes reading this source throw, which the task turns into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), 0, 64),
                new IllegalArgumentException("not audio"));

        assertNull(run(new AssetInfoTask(metadataListener), afd));
    }

    /**
     * Replaces the server field, so each test has one server; port 0 lets the system pick a free
     * port, which is returned for the URL.
     */
    private int serve(String path, int status, byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /** An ID3v2.3 text frame holding text in ISO-8859-1 (encoding byte 0). */
    private static void frame(ByteArrayOutputStream out, String id, String text) throws Exception {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        // Writes a four-byte big-endian size, then two zero flag bytes and the zero encoding byte.
        // The size counts that encoding byte plus the text, so "Reader" gives 7.
        out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.write(value);
    }

    @Test
    public void remoteFileTagsAreRead() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", "John 1");
        frame(frames, "TPE1", "Reader");
        frame(frames, "TALB", "New Testament");
        frame(frames, "TYER", "1999");
        // The frames take 17 + 17 + 24 + 15 = 73 bytes, and the declared tag size adds 20 bytes of
        // padding, giving 93.
        int size = frames.size() + 20;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The tag size is synchsafe, 7 bits per byte. Only the low two bytes are filled, so it
        // must stay below 16384; 93 gives 0 and 93.
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
        file.write(frames.toByteArray());
        // The first 20 zero bytes are the padding that closes the tag; the other 500 zeros follow
        // the tag.
        file.write(new byte[20 + 500]);
        int port = serve("/john1.mp3", 200, file.toByteArray());

        TrackMetadata metadata = (TrackMetadata) run(new FileInfoLoader(metadataListener),
                "http://127.0.0.1:" + port + "/john1.mp3");

        assertEquals("John 1", metadata.title);
        assertEquals("Reader", metadata.artist);
        assertEquals("New Testament", metadata.album);
        assertEquals("1999", metadata.year);
    }

    @Test
    public void missingRemoteFileGivesNull() throws Exception {
        // The context "/" matches every path, so /gone.mp3 gets a 404 with an empty body.
        int port = serve("/", 404, new byte[0]);

        assertNull(run(new FileInfoLoader(metadataListener), "http://127.0.0.1:" + port + "/gone.mp3"));
    }

    private ShoutcastInfo status(String url) throws Exception {
        return (ShoutcastInfo) run(new MetadataTask(stationListener), url);
    }

    @Test
    public void stationStatusFollowsItsListeners() throws Exception {
        ShoutcastStation station = ShoutcastStation.start(0);
        station.setTitle("Psalm 23");
        String url = "http://127.0.0.1:" + station.getPort() + "/stream";

        ShoutcastInfo before = status(url);
        assertEquals(0, before.currentListeners);
        assertEquals(1, before.status);
        assertEquals(128, before.bitrate);
        assertEquals(32, before.maxListeners);
        assertEquals("Psalm 23", before.getSongTitle());

        try (Socket client = new Socket("127.0.0.1", station.getPort())) {
            OutputStream out = client.getOutputStream();
            out.write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = client.getInputStream();
            byte[] audio = new byte[2000];
            int read = 0;
            // Reading 2000 bytes of the stream makes sure the station has taken this client on
            // before its status is asked.
            while (read < audio.length) {
                read += in.read(audio, read, audio.length - read);
            }
            ShoutcastInfo during = status(url);
            assertEquals(1, during.currentListeners);
            assertEquals(1, during.uniqueListeners);
            assertEquals(1, during.peakListeners);
        }
        // After the socket closes, polls every 50 ms for up to 5 seconds until the station counts
        // no listener, so the last status sees the drop while the peak stays 1.
        long deadline = System.currentTimeMillis() + 5000;
        while (station.getListeners() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        ShoutcastInfo after = status(url);
        assertEquals(0, after.currentListeners);
        assertEquals(1, after.peakListeners);
        assertEquals(0, errors.size());
    }

    @Test
    public void unreachableStationGivesError() throws Exception {
        int port;
        // Nothing listens on the port of a socket that was just closed, so the task must report
        // ERROR_CONNECTION.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/stream";

        assertNull(status(url));
        assertEquals(List.of(url + " " + MetadataTask.ERROR_CONNECTION), errors);
    }

    @Test
    public void pageWithoutStatusGivesError() throws Exception {
        // Only /7.html answers, with HTML that has no station status, while the URL uses the
        // ";stream" path form. The one error recorded must be ERROR_INVALID_PAGE.
        int port = serve("/7.html", 200, "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8));
        String url = "http://127.0.0.1:" + port + "/;stream";

        assertNull(status(url));
        assertEquals(List.of(url + " " + MetadataTask.ERROR_INVALID_PAGE), errors);
    }
}
