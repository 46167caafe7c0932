/*
 * Runs FileDownloader against a local JDK HTTP server and checks its local broadcasts for a
 * download, refused and missing sources, a missing target, and cancelling. setUp fills a
 * 100000-byte pattern and serves it three ways: normally, as a text/html page the request refuses,
 * and as a slow body that pauses after 1000 bytes until the release latch opens. It also registers
 * a receiver for the five result actions. The work completes off the test thread, so waitFor polls
 * the broadcast log in real time while idling the main looper to deliver queued broadcasts.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The error action is spelled out here; the other four come from FileDownloader constants.
     */
    private static final String ACTION_ERROR = "com.dalvitix.dev16.greekaudiobible.FileDownloader.broadcast.ERROR";
    private static final byte[] AUDIO = new byte[100000];

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private HttpServer server;
    /**
     * Holds the slow response mid-body. It is opened in the cancel test and again in tearDown, so
     * the server's handler thread is never left blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
    };

    @Before
    public void setUp() throws Exception {
        // Byte i holds i cast to a byte, so the values repeat every 256 (index 300 holds 44).
        // Bytes out of order then fail assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, AUDIO.length);
            x.getResponseBody().write(AUDIO);
            x.close();
        });
        server.createContext("/page.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // 5 is the length of "<p>no".
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write("<p>no".getBytes());
            x.close();
        });
        server.createContext("/slow.mp3", x -> {
            x.getResponseHeaders().add("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = x.getResponseBody();
            out.write(AUDIO, 0, 1000);
            out.flush();
            // Restores the interrupt flag rather than dropping it.
            try { release.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            out.write(AUDIO, 1000, AUDIO.length - 1000);
            x.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS,
                FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_CANCELLED, ACTION_ERROR})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping the server, so a blocked handler can finish.
        release.countDown();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        server.stop(0);
    }

    private Intent request(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        // The target is a directory, and the service picks the file name: the test expects
        // track.mp3 inside it, taken from the URL.
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, dir.getRoot().getAbsolutePath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        // text/html is refused, which is what page.mp3 sends.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : received) if (action.equals(i.getAction())) n++;
        return n;
    }

    private void waitFor(String action, int times) throws InterruptedException {
        // Up to 500 × 10 ms, about 5 s of real time.
        for (int i = 0; i < 500 && count(action) < times; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On failure the message lists every broadcast received.
        assertTrue("no " + action + " in " + received, count(action) >= times);
    }

    @Test
    public void downloadsIntoDirectoryWithProgress() throws Exception {
        // Creates the service and delivers one start command with start id 1.
        Robolectric.buildService(FileDownloader.class, request("/track.mp3")).create().startCommand(0, 1);
        waitFor(FileDownloader.ACTION_DOWNLOADED, 1);

        File file = new File(dir.getRoot(), "track.mp3");
        Intent done = received.get(received.size() - 1);
        // DOWNLOADED reports the full path of the written file, not the directory given in the
        // request.
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(1, count(FileDownloader.ACTION_DOWNLOADING));
        Intent progress = null;
        // Keeps the last PROGRESS broadcast.
        for (Intent i : received) if (FileDownloader.ACTION_PROGRESS.equals(i.getAction())) progress = i;
        // The final progress equals the total, both 100000.
        assertEquals(AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void refusedMimeTypeAndMissingFileEndInErrorWithoutFile() throws Exception {
        Robolectric.buildService(FileDownloader.class, request("/page.mp3")).create().startCommand(0, 1);
        waitFor(ACTION_ERROR, 1);
        // The server has no context for this path, so the JDK server answers 404.
        Robolectric.buildService(FileDownloader.class, request("/missing.mp3")).create().startCommand(0, 1);
        waitFor(ACTION_ERROR, 2);

        assertEquals(0, count(FileDownloader.ACTION_DOWNLOADED));
        // Neither failure leaves a file behind.
        assertFalse(new File(dir.getRoot(), "page.mp3").exists());
        assertFalse(new File(dir.getRoot(), "missing.mp3").exists());
    }

    @Test
    public void missingTargetEndsInError() throws Exception {
        Intent intent = request("/track.mp3");
        // Without a target, the service fails before it announces DOWNLOADING.
        intent.removeExtra(FileDownloader.EXTRA_TO_PATH);
        Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        waitFor(ACTION_ERROR, 1);
        assertEquals(0, count(FileDownloader.ACTION_DOWNLOADING));
    }

    @Test
    public void bareCancelIsAnsweredAndIsNoDownloadJob() throws Exception {
        // A cancel with no URI, while nothing is downloading.
        Robolectric.buildService(FileDownloader.class, new Intent(FileDownloader.ACTION_CANCEL)).create().startCommand(0, 1);
        waitFor(FileDownloader.ACTION_CANCELLED, 1);
        // Another 50 × 10 ms so a late ERROR would still be seen.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, count(ACTION_ERROR));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        Intent start = request("/slow.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, start).create().startCommand(0, 1);
        // Once a PROGRESS has arrived, the first 1000 bytes are in and the handler is blocked on
        // the latch.
        waitFor(FileDownloader.ACTION_PROGRESS, 1);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        // The cancel names the same URI as the running download.
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, start.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // A second start command, id 2, on the same instance, delivered directly.
        controller.get().onStartCommand(cancel, 0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // The server is unblocked only after the cancel, so the download cannot finish first.
        release.countDown();
        // one broadcast from the cancel request, one when the worker stops
        waitFor(FileDownloader.ACTION_CANCELLED, 2);

        assertEquals(0, count(FileDownloader.ACTION_DOWNLOADED));
        // The cancelled download leaves no file.
        assertFalse(new File(dir.getRoot(), "slow.mp3").exists());
    }
}
