package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Audio239627, 239637, 239638, 239644, 239648, 239651, 239653 and 239654 show the track-info dialog
 * through their own four helpers: the tags of a file (metadata listener), the track's own title and
 * description when its asset can't be opened (fallback), a station that can't be reached (station
 * listener's error), and the "unable" toast when there is no track to look up.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens239627To239654Test {

  /**
   * Loaded by name from this package, so each must exist as a class here.
   */
  private static final String[] SCREENS = {"Audio239627", "Audio239637", "Audio239638", "Audio239644",
      "Audio239648", "Audio239651", "Audio239653", "Audio239654"};

  private HttpServer server;
  private String taggedUrl;
  private String deadStation;
  private ServiceHost services;

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    // The tag's title is "Song", yet the dialog is expected to show "Tagged": the track's own
    // title wins over TIT2.
    final byte[] body = id3("TIT2", "Song", "TPE1", "Singer", "TALB", "Album", "TYER", "2001");
    server.createContext("/tagged.mp3", exchange -> {
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    taggedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/tagged.mp3";
    // The socket closes at the end of the try, so nothing listens on that port when the screens
    // try the station.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      deadStation = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
    }
    services = new ServiceHost();
  }

  @After
  public void tearDown() {
    services.stop();
    server.stop(0);
  }

  @Test
  public void trackInfoIsShownThroughEachScreensHelpers() throws Exception {
    for (String name : SCREENS) {
      @SuppressWarnings("unchecked")
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(
          (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name)).setup();
      Activity screen = controller.get();
      // Cleared per screen so last() reads this screen's event.
      Analytics.events.clear();

      // metadata: the file's tags fill the dialog
      Dialog dialog = trackInfo(screen, new AudioItem(taggedUrl, "Tagged", "A tagged file", AudioItem.Type.FILE));
      assertEquals(name, "Tagged", text(dialog, R.id.title_text));
      assertEquals(name, "Singer", text(dialog, R.id.artist_text));
      assertEquals(name, "Album", text(dialog, R.id.album_text));
      assertEquals(name, "2001", text(dialog, R.id.year_text));
      assertEquals(name, "A tagged file", text(dialog, R.id.description_text));
      assertEquals(name, "action Audio/Show Track Info/MediaMetadata", last());

      // fallback: an asset that can't be opened shows the track's own title and description
      dialog = trackInfo(screen, new AudioItem("missing.ogg", "Missing", "Not bundled", AudioItem.Type.ASSET));
      assertEquals(name, "Missing", text(dialog, R.id.title_text));
      assertEquals(name, View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
      assertEquals(name, "Not bundled", text(dialog, R.id.description_text));
      assertEquals(name, "action Audio/Show Track Info/Error (AssetFileDescriptor)", last());

      // error: a station that can't be reached is remembered as the last bad page
      dialog = trackInfo(screen, new AudioItem(deadStation, "Station", "", AudioItem.Type.STREAM));
      assertEquals(name, "Station", text(dialog, R.id.title_text));
      assertEquals(name, View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
      assertEquals(name, deadStation, field(screen, "lastInvalidPageHtml"));
      assertEquals(name, "action Audio/Show Track Info/Invalid 7.html", last());

      // unable: with no track to look up, the waiting dialog gives way to a toast
      ShadowToast.reset();
      screen.showDialog(3);
      services.until(() -> ShadowToast.getLatestToast() != null);
      assertEquals(name, screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
      assertTrue(name, shadowOf(screen).getDialogById(3) == null);

      // Each screen is torn down before the next opens, and services.run drains what that posts.
      controller.pause().stop().destroy();
      services.run();
    }
  }

  /** Asks the screen for a track's info, as its "Track info" menu item does, and waits for the dialog. */
  private Dialog trackInfo(Activity screen, AudioItem track) throws Exception {
    // Removing dialog 2 first makes the wait see the dialog built for this track, not the previous
    // one still showing.
    screen.removeDialog(2);
    // getDeclaredField looks only at the screen class itself, so each screen must declare
    // gettingTrackInfo directly.
    screen.getClass().getDeclaredField("gettingTrackInfo").set(screen, track);
    // Dialog 3 starts the lookup, as the menu item would.
    screen.showDialog(3);
    services.until(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
    return shadowOf(screen).getDialogById(2);
  }

  private static String text(Dialog dialog, int id) {
    TextView view = (TextView) dialog.findViewById(id);
    // A hidden view fails here instead of returning its text.
    assertEquals(View.VISIBLE, view.getVisibility());
    return view.getText().toString();
  }

  private static Object field(Activity screen, String name) throws Exception {
    Field field = screen.getClass().getDeclaredField(name);
    return field.get(screen);
  }

  private static String last() {
    return Analytics.events.get(Analytics.events.size() - 1);
  }

  /** An ID3v2.3 tag holding the given text frames (id, value, ...), then a few bytes of audio. */
  private static byte[] id3(String... frames) {
    ByteArrayOutputStream tag = new ByteArrayOutputStream();
    for (int i = 0; i < frames.length; i += 2) {
      // Characters outside ISO-8859-1 become '?'.
      byte[] value = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
      tag.writeBytes(frames[i].getBytes(StandardCharsets.ISO_8859_1));
      int size = value.length + 1;
      // Four big-endian size bytes, two flag bytes, then encoding byte 0 (ISO-8859-1); size counts
      // that encoding byte, so "Song" gives 5 and a 15-byte frame.
      tag.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
      tag.writeBytes(value);
    }
    int size = tag.size();
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // The tag size is syncsafe, 7 bits per byte. The four frames come to 15 + 17 + 16 + 15 = 63
    // bytes, written 0, 0, 0, 63; a size of 200 would be 0, 0, 1, 72.
    file.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
        (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
    file.writeBytes(tag.toByteArray());
    // Sixteen zero bytes follow the tag as audio.
    file.writeBytes(new byte[16]);
    return file.toByteArray();
  }
}
