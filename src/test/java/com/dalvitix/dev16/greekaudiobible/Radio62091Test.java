/*
 * Drives the Radio62091 screen the way a user reaches it: it launches the app's launcher activity,
 * picks "Radio 62091" from the toolbar's navigation submenu, then works the single live-stream row
 * through clicks, its long-press menu and the toolbar menu. setUp starts TrackServer and
 * ShoutcastStation, tells ShadowMediaPlayer what the stream holds, and creates a ServiceHost. Each
 * UI action is followed by services.run or services.until before anything is asserted. Every
 * screen opened is recorded in screens, so tearDown can destroy it before stopping the services
 * and then the two servers, in the reverse order of setUp.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio62091 through its screen, with the stand-in station on loopback port 8090 (ServiceHost runs the services). */
@RunWith(RobolectricTestRunner.class)
public class Radio62091Test {
  /**
   * This one string is the shadow's data source, the playlist item's uri and the tail of the
   * shared text, so all three assertions depend on it matching.
   */
  private static final String STREAM = "http://127.0.0.1:8090/stream";

  private final Context context = RuntimeEnvironment.getApplication();
  private ServiceHost services;
  private Radio62091 radio;
  /**
   * Holds both the launcher screen and the radio screen, because both are opened through
   * open(controller).
   */
  private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    TrackServer.start();
    ShoutcastStation.start();
    // MediaPlayer is a shadow: it is told what the stream holds (an endless live stream).
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    services = new ServiceHost();
    // Every test starts on an already opened radio screen.
    radio = open();
  }

  @After
  public void tearDown() {
    for (ActivityController<? extends Activity> screen : screens) {
      screen.pause().stop().destroy();
    }
    services.stop();
    ShoutcastStation.stop();
    TrackServer.stop();
  }

  /** Opens Radio62091 from the navigation list of the screen the app starts on. */
  private Radio62091 open() throws Exception {
    // Limiting the intent to this package makes resolveActivity return the app's own launcher, and
    // its class is loaded by name, so the test follows whichever screen the manifest starts on.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    @SuppressWarnings("unchecked")
    Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(
        context.getPackageManager().resolveActivity(main, 0).activityInfo.name);
    Activity start = open(Robolectric.buildActivity(launcher, main)).get();
    services.run();
    Menu navigation = null;
    // Finds the toolbar item titled with navigation_title and takes its submenu. If no title
    // matches, navigation stays null and the loop below throws NullPointerException.
    for (int i = 0; i < options(start).size(); i++) {
      if (options(start).getItem(i).getTitle().toString().equals(start.getString(R.string.navigation_title))) {
        navigation = options(start).getItem(i).getSubMenu();
      }
    }
    for (int i = 0; i < navigation.size(); i++) {
      if ("Radio 62091".equals(navigation.getItem(i).getTitle().toString())) {
        navigation.performIdentifierAction(navigation.getItem(i).getItemId(), 0);
      }
    }
    // The intent the navigation item started is taken from the shadow and used to build
    // Radio62091, so the screen gets exactly what the app sent.
    Radio62091 opened = open(Robolectric.buildActivity(Radio62091.class, shadowOf(start).getNextStartedActivity())).get();
    services.run();
    return opened;
  }

  private <T extends Activity> ActivityController<T> open(ActivityController<T> screen) {
    // The controller is recorded before setup runs create through resume, so tearDown reaches
    // every screen opened this way.
    screens.add(screen);
    return screen.setup();
  }

  private static Menu options(Activity screen) {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  private String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private View row() {
    // The screen shows a single row, so the first child is the station.
    return ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(0);
  }

  /** The track's long-press menu, as the list row builds it. */
  private List<MenuItem> contextMenu() {
    ContextMenuBuilder menu = new ContextMenuBuilder(radio);
    // The row fills the builder through its own context-menu listener, so the items are the ones a
    // long press would show.
    row().createContextMenu(menu);
    List<MenuItem> items = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      items.add(menu.getItem(i));
    }
    return items;
  }

  private void choose(String title) {
    for (MenuItem item : contextMenu()) {
      // Selects every item whose title matches. An unknown title selects nothing and only runs the
      // services.
      if (item.getTitle().toString().equals(title)) {
        radio.onContextItemSelected(item);
      }
    }
    services.run();
  }

  /** Asks for the station info and waits for its dialog. */
  private Dialog stationInfo() {
    choose("Track info");
    // Dialog id 2 is looked up on each check, so a dialog that is not created yet reads as null
    // instead of failing.
    services.until(() -> shadowOf(radio).getDialogById(2) != null && shadowOf(radio).getDialogById(2).isShowing());
    return shadowOf(radio).getDialogById(2);
  }

  @Test
  public void opensFromTheNavigationListWithItsStream() {
    assertEquals("Radio 62091", radio.getTitle().toString());
    assertEquals(1, ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Live station", text(row(), R.id.track_list_title));
    assertEquals(STREAM, services.audio.getPlaylist().getItem(0).uri);
  }

  @Test
  public void playStreamsTheStationAndShowsWhatIsOnThenStopStops() {
    row().performClick();
    services.until(() -> text(radio.getWindow().getDecorView(), R.id.track_title).equals("Live station - Test tone 440 Hz"));
    assertTrue(services.audio.isStreaming());
    assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());

    radio.findViewById(R.id.stop).performClick();
    services.run();
    assertTrue(services.audio.isStopped());
    assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    assertEquals("", text(radio.getWindow().getDecorView(), R.id.track_title));
  }

  @Test
  public void stationInfoComesFromTheStationsStatusPage() throws Exception {
    Dialog info;
    // One byte is read so the station counts a listener, and the connection stays open until the
    // dialog is obtained, which is why the status reads "Listeners: 1".
    try (InputStream listener = new URL(STREAM).openStream()) {
      listener.read();
      info = stationInfo();
    }
    assertEquals("Live station\n\nTest tone 440 Hz", text(info.getWindow().getDecorView(), R.id.title_text));
    assertEquals("Station is on-line\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 128 kbps",
        text(info.getWindow().getDecorView(), R.id.shoutcast_text));
  }

  @Test
  public void aStationThatCannotBeReachedGivesAMessage() {
    // The station is stopped and the shadow is told to fail the stream, so the service ends
    // stopped and the title becomes "Unable to play " plus the track title.
    ShoutcastStation.stop();
    // what MediaPlayer reports for a stream whose host refuses the connection
    ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("Connection refused"));
    row().performClick();
    services.run();
    assertTrue(services.audio.isStopped());
    assertEquals("Unable to play Live station", text(radio.getWindow().getDecorView(), R.id.track_title));

    // the station info then holds the track's own data alone
    Dialog info = stationInfo();
    assertEquals("Live station", text(info.getWindow().getDecorView(), R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void itsMenusPlayStopAndShareTheStation() {
    List<String> titles = new ArrayList<>();
    for (MenuItem item : contextMenu()) {
      titles.add(item.getTitle().toString());
    }
    // The long-press menu must list exactly these six titles, in this order.
    assertEquals(List.of("Track info", "Share", "Play", "Pause", "Stop", "Restart"), titles);

    choose("Play");
    services.until(() -> services.audio.isPlaying());
    choose("Stop");
    assertTrue(services.audio.isStopped());

    choose("Share");
    // Share starts an activity whose text is "Listening to ", the track title, a space, then the
    // stream URL.
    assertEquals("Listening to Live station " + STREAM,
        shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

    // A live stream's toolbar has no refresh item. Share and stop are then run from the toolbar
    // instead of the row.
    assertNull("a live stream is not refreshed", options(radio).findItem(R.id.refresh));
    row().performClick();
    services.until(() -> services.audio.isPlaying());
    options(radio).performIdentifierAction(R.id.share, 0);
    assertTrue(shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Live station"));
    options(radio).performIdentifierAction(R.id.stop, 0);
    services.run();
    assertTrue(services.audio.isStopped());
    options(radio).performIdentifierAction(R.id.goto_current_track, 0);
    // With nothing playing, going to the current track gives only a toast.
    assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
  }
}
