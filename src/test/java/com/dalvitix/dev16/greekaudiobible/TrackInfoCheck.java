package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens' track-info dialog as a person reaches it: a screen opened from the launcher's
 * navigation list, a remote file whose ID3 tag names title "Hymn", artist "Choir", album "Psalms"
 * and year "1999" (served on loopback), and a station address where nothing answers.
 */
public final class TrackInfoCheck implements AutoCloseable {

  public final ServiceHost services = new ServiceHost();
  /** The tagged remote file. */
  public final String tagged;
  /** A live stream whose station can't be reached. */
  public final String station;
  private final HttpServer server;
  private ActivityController<? extends Activity> launcher;

  public TrackInfoCheck() throws IOException {
    // the remote tracks and feeds the screens' data names (a screen may list only a feed)
    TrackServer.start();
    // Four frames of 15, 16, 17 and 15 bytes make a 63-byte tag body; the file is 10 + 63 + 32 =
    // 105 bytes.
    byte[] file = id3Tagged("TIT2", "Hymn", "TPE1", "Choir", "TALB", "Psalms", "TYER", "1999");
    // Port 0 lets the system pick a free port, which getAddress() reports below.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/tagged.mp3", exchange -> {
      // The length is sent first, so the body is exactly file.length bytes.
      exchange.sendResponseHeaders(200, file.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(file);
      }
    });
    server.start();
    tagged = "http://127.0.0.1:" + server.getAddress().getPort() + "/tagged.mp3";
    // The socket only finds a free port and is closed at once, so nothing listens at the station's
    // address.
    try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      station = "http://127.0.0.1:" + gone.getLocalPort() + "/live";
    }
  }

  /** Opens the named screen (AudioNNNNN) by its entry in the launcher's navigation list. */
  @SuppressWarnings("unchecked")
  public ActivityController<? extends Activity> open(String name) throws Exception {
    // Built once as Audio239626 and reused for every screen this check opens.
    if (launcher == null) {
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      launcher = Robolectric.buildActivity(Audio239626.class, main).setup();
    }
    Activity start = launcher.get();
    shadowOf(Looper.getMainLooper()).idle();
    Menu menu = ((Toolbar) start.findViewById(R.id.toolbar)).getMenu();
    for (int i = 0; i < menu.size(); i++) {
      if (!menu.getItem(i).hasSubMenu()) continue;
      Menu navigation = menu.getItem(i).getSubMenu();
      for (int j = 0; j < navigation.size(); j++) {
        MenuItem entry = navigation.getItem(j);
        // Entries before the match are tried too; taking each started intent off the queue means
        // the one read always belongs to entry j.
        navigation.performIdentifierAction(entry.getItemId(), 0);
        Intent opened = shadowOf(start).getNextStartedActivity();
        // The leading dot keeps a name from matching only the tail of a longer class name.
        if (opened != null && opened.getComponent().getClassName().endsWith("." + name)) {
          return Robolectric.buildActivity(
              (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened).setup();
        }
      }
    }
    throw new AssertionError(name + " is not in the navigation list");
  }

  /**
   * Opens the named screen from the navigation list and checks its four track-info callbacks: a
   * tagged file shows the track's title and description with the tags' artist, album and year; a
   * bundled track that can't be opened shows its own title and description (fallback); a station
   * that can't be read is kept in the screen's field lastBad; each logged to Analytics; and with
   * no track the waiting dialog goes with the "unable" message. pending is the screen's field for
   * the track being looked up.
   */
  public void assertHelpers(String name, String pending, String lastBad) throws Exception {
    ActivityController<? extends Activity> controller = open(name);
    Activity screen = controller.get();
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    services.until(() -> list.getChildCount() > 0);

    // Title and description come from the item; artist, album and year come from the file's tags.
    Dialog info = showInfo(screen, pending, new AudioItem(tagged, "Tagged", "Has tags", AudioItem.Type.FILE));
    assertEquals(name, "Tagged", shown(info, R.id.title_text));
    assertEquals(name, "Choir", shown(info, R.id.artist_text));
    assertEquals(name, "Psalms", shown(info, R.id.album_text));
    assertEquals(name, "1999", shown(info, R.id.year_text));
    assertEquals(name, "Has tags", shown(info, R.id.description_text));
    assertEquals(name, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    assertLogged(name, "MediaMetadata");

    // absent.ogg is not bundled, so the dialog falls back to the item's own title and description
    // and hides the album.
    info = showInfo(screen, pending, new AudioItem("absent.ogg", "Absent", "Not bundled", AudioItem.Type.ASSET));
    assertEquals(name, "Absent", shown(info, R.id.title_text));
    assertEquals(name, View.GONE, info.findViewById(R.id.album_text).getVisibility());
    assertEquals(name, "Not bundled", shown(info, R.id.description_text));
    assertLogged(name, "Error (AssetFileDescriptor)");

    info = showInfo(screen, pending, new AudioItem(station, "Live", "", AudioItem.Type.STREAM));
    assertEquals(name, "Live", shown(info, R.id.title_text));
    assertEquals(name, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    // getDeclaredField finds only a field of the screen's own class, and Field.get needs it not to
    // be private.
    assertEquals(name, station, screen.getClass().getDeclaredField(lastBad).get(screen));
    assertLogged(name, "Invalid 7.html");

    // With the info dialog gone and toasts reset, showing the waiting dialog must end in the
    // "unable" toast with dialog 3 gone.
    screen.removeDialog(2);
    ShadowToast.reset();
    screen.showDialog(3);
    services.until(() -> ShadowToast.getLatestToast() != null);
    assertEquals(name, screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertNull(name, shadowOf(screen).getDialogById(3));

    controller.pause().stop().destroy();
    // Delivers what the closed screen started, so it doesn't reach the next screen.
    services.run();
  }

  /** The last analytics record (an event or an action) is the screen's "Show Track Info" with label. */
  private static void assertLogged(String name, String label) {
    List<String> events = Analytics.events;
    // An empty log makes get(-1) fail with IndexOutOfBoundsException.
    String last = events.get(events.size() - 1);
    // The leading space leaves room for the record's kind in front, as in "action Audio/Show Track
    // Info/MediaMetadata".
    assertTrue(name + ": " + last, last.endsWith(" Audio/Show Track Info/" + label));
  }

  /** Starts the screen's track-info lookup for track, as its waiting dialog does, and waits for the info dialog. */
  public Dialog showInfo(Activity screen, AudioItem track) throws Exception {
    // For screens whose field is named gettingTrackInfo.
    return showInfo(screen, "gettingTrackInfo", track);
  }

  /** As showInfo, where the screen's field for the track being looked up is named pending. */
  public Dialog showInfo(Activity screen, String pending, AudioItem track) throws Exception {
    // Removed first, so dialog 2 is made anew for this track and the wait can't end on the
    // previous track's dialog.
    screen.removeDialog(2);
    // The track is in place before the waiting dialog (3) is shown, since showing that dialog
    // starts the lookup.
    screen.getClass().getDeclaredField(pending).set(screen, track);
    screen.showDialog(3);
    services.until(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
    Dialog dialog = shadowOf(screen).getDialogById(2);
    assertNotNull(dialog);
    return dialog;
  }

  /** The text of the dialog's field id, which must be shown. */
  public static String shown(Dialog dialog, int id) {
    TextView text = (TextView) dialog.findViewById(id);
    // A hidden field fails even when it still holds text.
    assertEquals(View.VISIBLE, text.getVisibility());
    return text.getText().toString();
  }

  @Override
  public void close() {
    // The launcher goes first, then the services, then the servers.
    if (launcher != null) launcher.pause().stop().destroy();
    services.stop();
    // Stops at once, without waiting for open exchanges.
    server.stop(0);
    TrackServer.stop();
  }

  /** A file that starts with an ID3v2.3 tag of the given text frames (id, value, ...). */
  public static byte[] id3Tagged(String... frames) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < frames.length; i += 2) {
      // Values must be ISO-8859-1, since getBytes puts '?' for other characters; frames must come
      // in id-value pairs, or frames[i + 1] throws.
      byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
      // The size counts the encoding byte before the text: "Hymn" gives 5.
      int size = text.length + 1;
      body.writeBytes(frames[i].getBytes(StandardCharsets.ISO_8859_1));
      // A 4-byte big-endian size, two zero flag bytes, then encoding byte 0 (ISO-8859-1): each
      // frame is 11 bytes plus its text.
      body.writeBytes(new byte[] {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 0, 0, 0});
      body.writeBytes(text);
    }
    int size = body.size();
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // "ID3", version 3.0, no flags, then the body size as four 7-bit bytes: 63 gives 0, 0, 0, 63.
    file.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
        (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)});
    file.writeBytes(body.toByteArray());
    // These 32 zero bytes lie after the tag and are not counted in its size.
    file.writeBytes(new byte[32]);
    return file.toByteArray();
  }
}
