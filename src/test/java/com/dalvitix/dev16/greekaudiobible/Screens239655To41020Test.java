/*
 * Drives the track-info dialog of several Audio screens under Robolectric. Each test opens a
 * screen, waits through ServiceHost for its two-row playlist, sets the item to look up, and shows
 * the loading dialog. It then waits for the screen's showingTrackInfo flag, or for a toast, and
 * checks the dialog's text views and the recorded Analytics events. The four tests use four kinds
 * of input: a hand-built ID3v2.3 file served over loopback, a bundled asset name the tests expect
 * to fail, a stream on a port nothing listens on, and no item at all.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio239655, 239659, 41013, 41015, 41016, 41018 and 41020 show a track's info through their own
 * helper classes: the tag listener fills the dialog, the fallback shows a bundled track's own title
 * when it cannot be opened, the station listener remembers a station whose status page cannot be
 * had, and the "unable" runnable shows a message when no track is asked about.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens239655To41020Test {

  /** The screens' dialog ids: the loading dialog starts the request. */
  private static final int LOADING = 3;

  /**
   * A new host per test; its until() delivers the intents the screen starts and runs the main
   * looper, which is how every wait here makes progress.
   */
  private ServiceHost services;
  /**
   * Set only by open(); tearDown uses it unconditionally, so each test must open a screen first.
   */
  private ActivityController<? extends Activity> controller;
  /**
   * Stays null unless serveTaggedFile ran, which is why tearDown checks it.
   */
  private HttpServer server;

  @Before
  public void setUp() {
    // Analytics.events is static and outlives a test, so without this an event from an earlier
    // test could satisfy a later contains() check.
    Analytics.events.clear();
    services = new ServiceHost();
  }

  @After
  public void tearDown() {
    // Runs once more after the screen is destroyed so intents it started while closing still reach
    // their services.
    controller.pause().stop().destroy();
    services.run();
    if (server != null) server.stop(0);
  }

  /**
   * setup() takes the screen through create, start and resume; the playlist arrives through
   * services, so the wait is for exactly two rows, and any other count times out in
   * ServiceHost.until.
   */
  private <T extends Activity> T open(Class<T> screen) {
    controller = Robolectric.buildActivity(screen).setup();
    final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
    services.until(() -> list.getChildCount() == 2);
    return screen.cast(controller.get());
  }

  /**
   * Gives null for a view that is GONE or INVISIBLE, so a test can assert that a field was hidden
   * rather than empty.
   */
  private static String text(Dialog dialog, int id) {
    TextView view = (TextView) dialog.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /** An ID3v2.3 text frame holding text in ISO-8859-1 (encoding byte 0). */
  private static void frame(ByteArrayOutputStream out, String id, String text) throws Exception {
    // The frame's size counts the encoding byte plus the text: "Reader" gives 6 + 1 = 7, so the
    // whole frame is 10 header bytes + 7 = 17.
    byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
    int size = value.length + 1;
    out.write(id.getBytes(StandardCharsets.ISO_8859_1));
    // Four big-endian size bytes (v2.3 frame sizes are plain, not syncsafe), two zero flag bytes,
    // then encoding byte 0.
    out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
    out.write(value);
  }

  /** Serves a file whose ID3 tag names artist, album, year and genre; gives its URL. */
  private String serveTaggedFile() throws Exception {
    // Frames come to 17 (TPE1 "Reader") + 24 (TALB "New Testament") + 15 (TYER "1999") + 17 (TCON
    // "Speech") = 73 bytes.
    ByteArrayOutputStream frames = new ByteArrayOutputStream();
    frame(frames, "TPE1", "Reader");
    frame(frames, "TALB", "New Testament");
    frame(frames, "TYER", "1999");
    frame(frames, "TCON", "Speech");
    // The tag size also counts 20 bytes of zero padding written after the frames: 73 + 20 = 93.
    int size = frames.size() + 20;
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // "ID3", version 3.0, no flags, then a four-byte syncsafe size of which only the low two 7-bit
    // bytes are set; for 93 that is 0 and 93. This holds while the size stays below 16384.
    file.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
    file.write(frames.toByteArray());
    // The first 20 zero bytes are the tag padding counted above; the other 500 follow the tag as
    // the file's body.
    file.write(new byte[20 + 500]);
    final byte[] body = file.toByteArray();
    // Port 0 lets the system pick a free port, read back below to build the URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/john1.mp3", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/john1.mp3";
  }

  @Test
  public void tagsFillTheDialogThroughTheScreensTagListener() throws Exception {
    final Audio41020 screen = open(Audio41020.class);

    // The title and description come from the item itself; artist, album and year must come from
    // the served tags (the tag has no title frame).
    screen.trackInfoItem = new AudioItem(serveTaggedFile(), "John 1", "The first chapter", AudioItem.Type.FILE);
    screen.showDialog(LOADING);
    // The screen sets this flag once its info dialog is up.
    services.until(() -> screen.showingTrackInfo);

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("John 1", text(dialog, R.id.title_text));
    assertEquals("Reader", text(dialog, R.id.artist_text));
    assertEquals("New Testament", text(dialog, R.id.album_text));
    assertEquals("1999", text(dialog, R.id.year_text));
    assertEquals("The first chapter", text(dialog, R.id.description_text));
    assertTrue(Analytics.events.contains("action Audio/Show Track Info/MediaMetadata"));
  }

  @Test
  public void aBundledTrackThatCannotBeOpenedShowsItsOwnTitleThroughTheFallback() {
    final Audio41015 screen = open(Audio41015.class);

    // The test expects this asset to fail to open, so the dialog can only show the item's own
    // title and description.
    screen.pendingItem = new AudioItem("missing.ogg", "Lost track", "Not in the app", AudioItem.Type.ASSET);
    screen.showDialog(LOADING);
    services.until(() -> screen.showingTrackInfo);

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Lost track", text(dialog, R.id.title_text));
    // Null means the artist field is hidden, since no tag could be read.
    assertEquals(null, text(dialog, R.id.artist_text));
    assertEquals("Not in the app", text(dialog, R.id.description_text));
    assertTrue(Analytics.events.contains("action Audio/Show Track Info/Error (AssetFileDescriptor)"));
  }

  @Test
  public void aStationWithoutStatusIsRememberedThroughTheScreensStationListener() throws Exception {
    final Audio41018 screen = open(Audio41018.class);
    // Binding port 0 and closing the socket at once leaves a port nothing listens on, so the
    // connection to it is refused.
    int closed;
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    String stream = "http://127.0.0.1:" + closed + "/stream";

    screen.trackInfoItem = new AudioItem(stream, "Live", "A station", AudioItem.Type.STREAM);
    screen.showDialog(LOADING);
    services.until(() -> screen.showingTrackInfo);

    // The screen keeps the URL of the station it could not read.
    assertEquals(stream, screen.lastBadInfoUrl);
    assertEquals("Live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    assertTrue(Analytics.events.contains("action Audio/Show Track Info/Invalid 7.html"));
  }

  @Test
  public void noTrackGivesTheUnableMessage() {
    final Audio239655 screen = open(Audio239655.class);

    // No item: the screen has nothing to look up.
    screen.trackInfoItem = null;
    screen.showDialog(LOADING);
    services.until(() -> ShadowToast.getLatestToast() != null);
    // Runs the main-looper work still queued after the toast, so showingTrackInfo is checked only
    // once the screen has finished.
    ShadowLooper.idleMainLooper();

    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertFalse(screen.showingTrackInfo);
    assertTrue(Analytics.events.contains("action Audio/Show Track Info/Error (AudioItem null)"));
  }
}
