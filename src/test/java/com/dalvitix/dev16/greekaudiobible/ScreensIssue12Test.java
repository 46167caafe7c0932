package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 12's screens fill the track-info dialog through their own helper files: a file's tags
 * (metadata listener), a bundled track that can't be opened (fallback), a station that can't be
 * reached (station listener's error), and the "unable" message when there is no track to look up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensIssue12Test {

  private static final String[] SCREENS = {
      "Audio41024", "Audio41027", "Audio41028", "Audio41030", "Audio41036", "Audio41039", "Audio41040"};

  private HttpServer server;
  private String tagged;
  private String station;
  private ServiceHost services;

  @Before
  public void setUp() throws Exception {
    byte[] file = id3Tagged("TIT2", "Hymn", "TPE1", "Choir", "TALB", "Psalms", "TYER", "1999");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/tagged.mp3", exchange -> {
      exchange.sendResponseHeaders(200, file.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(file);
      }
    });
    server.start();
    tagged = "http://127.0.0.1:" + server.getAddress().getPort() + "/tagged.mp3";
    try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      station = "http://127.0.0.1:" + gone.getLocalPort() + "/live";
    }
    services = new ServiceHost();
  }

  @After
  public void tearDown() {
    services.stop();
    server.stop(0);
  }

  @Test
  public void eachScreenFillsTheTrackInfoDialogThroughItsHelpers() throws Exception {
    List<String> events = Analytics.events;
    for (String name : SCREENS) {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
          ScreensIssue12Test.class.getPackage().getName() + "." + name);
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
      Activity screen = controller.get();

      Dialog info = showInfo(screen, new AudioItem(tagged, "Tagged", "Has tags", AudioItem.Type.FILE));
      assertEquals(name, "Tagged", shown(info, R.id.title_text));
      assertEquals(name, "Choir", shown(info, R.id.artist_text));
      assertEquals(name, "Psalms", shown(info, R.id.album_text));
      assertEquals(name, "1999", shown(info, R.id.year_text));
      assertEquals(name, "Has tags", shown(info, R.id.description_text));
      assertEquals(name, "action Audio/Show Track Info/MediaMetadata", events.get(events.size() - 1));

      info = showInfo(screen, new AudioItem("absent.ogg", "Absent", "Not bundled", AudioItem.Type.ASSET));
      assertEquals(name, "Absent", shown(info, R.id.title_text));
      assertEquals(name, View.GONE, info.findViewById(R.id.album_text).getVisibility());
      assertEquals(name, "Not bundled", shown(info, R.id.description_text));
      assertEquals(name, "action Audio/Show Track Info/Error (AssetFileDescriptor)", events.get(events.size() - 1));

      info = showInfo(screen, new AudioItem(station, "Live", "", AudioItem.Type.STREAM));
      assertEquals(name, "Live", shown(info, R.id.title_text));
      assertEquals(name, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      assertEquals(name, station, type.getDeclaredField("lastInvalidPageHtml").get(screen));
      assertEquals(name, "action Audio/Show Track Info/Invalid 7.html", events.get(events.size() - 1));

      screen.removeDialog(2);
      ShadowToast.reset();
      screen.showDialog(3);
      services.until(() -> ShadowToast.getLatestToast() != null);
      assertEquals(name, screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
      assertNull(name, shadowOf(screen).getDialogById(3));

      controller.pause().stop().destroy();
      services.run();
    }
  }

  /** Starts the screen's track-info lookup for track, as its waiting dialog does, and waits for the info dialog. */
  private Dialog showInfo(Activity screen, AudioItem track) throws Exception {
    screen.removeDialog(2);
    screen.getClass().getDeclaredField("gettingTrackInfo").set(screen, track);
    screen.showDialog(3);
    services.until(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
    return shadowOf(screen).getDialogById(2);
  }

  private static String shown(Dialog dialog, int id) {
    TextView text = (TextView) dialog.findViewById(id);
    assertEquals(View.VISIBLE, text.getVisibility());
    return text.getText().toString();
  }

  /** A file that starts with an ID3v2.3 tag of the given text frames (id, value, ...). */
  private static byte[] id3Tagged(String... frames) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < frames.length; i += 2) {
      byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
      int size = text.length + 1;
      body.writeBytes(frames[i].getBytes(StandardCharsets.ISO_8859_1));
      body.writeBytes(new byte[] {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 0, 0, 0});
      body.writeBytes(text);
    }
    int size = body.size();
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    file.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
        (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
    file.writeBytes(body.toByteArray());
    file.writeBytes(new byte[32]);
    return file.toByteArray();
  }
}
