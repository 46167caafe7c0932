package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio62091 through its screen, with the stand-in station on loopback port 8090. */
@RunWith(RobolectricTestRunner.class)
public class Radio62091Test {
  private static final String STREAM = "http://127.0.0.1:8090/stream";

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioService service;
  private Radio62091 radio;

  @Before
  public void setUp() throws IOException {
    ShoutcastStation.start();
    // MediaPlayer is a shadow: it is told what the stream holds (an endless live stream).
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), new ServiceBinder(cache));
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.dalvitix.dev16.greekaudiobible.audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), new ServiceBinder(service));
    radio = open();
  }

  @After
  public void tearDown() {
    ShoutcastStation.stop();
  }

  /** Opens Radio62091 from the navigation list of a screen. */
  private Radio62091 open() {
    Radio62091 from = Robolectric.buildActivity(Radio62091.class).setup().get();
    idle();
    Menu navigation = null;
    Menu options = optionsMenu(from);
    for (int i = 0; i < options.size(); i++) {
      if (options.getItem(i).getTitle().toString().equals(from.getString(R.string.navigation_title))) {
        navigation = options.getItem(i).getSubMenu();
      }
    }
    for (int i = 0; i < navigation.size(); i++) {
      if ("Radio 62091".equals(navigation.getItem(i).getTitle().toString())) {
        navigation.performIdentifierAction(navigation.getItem(i).getItemId(), 0);
      }
    }
    Intent started = shadowOf(from).getNextStartedActivity();
    assertEquals(Radio62091.class.getName(), started.getComponent().getClassName());
    Radio62091 opened = Robolectric.buildActivity(Radio62091.class, started).setup().get();
    idle();
    return opened;
  }

  private static Menu optionsMenu(Radio62091 activity) {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Hands the screen's requests to AudioService, as the system would, until none is left. */
  private void runService() {
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
        service.onStartCommand(intent, 0, 1);
      }
    }
    idle();
  }

  /** Lets the background work (the station's status page) finish and its result come back. */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      idle();
    }
    assertTrue(done.getAsBoolean());
  }

  private String text(int id) {
    return ((TextView) radio.findViewById(id)).getText().toString();
  }

  private void tapTrack() {
    RecyclerView list = radio.findViewById(R.id.recycler);
    list.getChildAt(0).performClick();
    runService();
  }

  @Test
  public void opensFromTheNavigationListWithItsStream() {
    assertEquals("Radio 62091", radio.getTitle().toString());
    RecyclerView list = radio.findViewById(R.id.recycler);
    assertEquals(1, list.getAdapter().getItemCount());
    assertEquals(STREAM, ((PlaylistAdapter) list.getAdapter()).getItem(0).uri);
    assertNotNull(radio.findViewById(R.id.play));
  }

  @Test
  public void playStreamsTheStationAndShowsWhatIsOnThenStopStops() throws Exception {
    tapTrack();

    assertTrue(service.isPlaying());
    assertTrue(service.isStreaming());
    assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
    await(() -> text(R.id.track_title).equals("Live station - Test tone 440 Hz"));

    radio.findViewById(R.id.stop).performClick();
    runService();
    assertTrue(service.isStopped());
    assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void stationInfoComesFromTheStationsStatusPage() throws Exception {
    try (InputStream listener = new URL(STREAM).openStream()) {
      listener.read();
      radio.onContextItemSelected(contextItem(6));
      await(() -> shadowOf(radio).getDialogById(2) != null && shadowOf(radio).getDialogById(2).isShowing());
    }
    Dialog info = shadowOf(radio).getDialogById(2);
    assertEquals("Live station\n\nTest tone 440 Hz", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Station is on-line\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 128 kbps",
        ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
  }

  @Test
  public void aStationThatCantBeReachedGivesAMessage() throws Exception {
    ShoutcastStation.stop();
    // what MediaPlayer reports for a stream whose host refuses the connection
    ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("Connection refused"));
    tapTrack();

    assertTrue(service.isStopped());
    assertEquals("Unable to play Live station", text(R.id.track_title));

    // the station info then holds the track's own data alone
    radio.onContextItemSelected(contextItem(6));
    await(() -> shadowOf(radio).getDialogById(2) != null && shadowOf(radio).getDialogById(2).isShowing());
    Dialog info = shadowOf(radio).getDialogById(2);
    assertEquals("Live station", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void itsMenusOfferTrackInfoShareAndStop() throws Exception {
    List<Integer> groups = new ArrayList<>();
    ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
        (proxy, method, args) -> {
          if (method.getName().equals("add") && args.length == 4) {
            groups.add((Integer) args[0]);
          }
          return null;
        });
    radio.onCreateItemContextMenu(menu, 0);
    assertEquals(List.of(6, 4), groups);

    radio.onContextItemSelected(contextItem(4));
    Intent share = shadowOf(radio).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Live station " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

    Menu options = optionsMenu(radio);
    assertNotNull(options.findItem(R.id.share));
    assertNotNull(options.findItem(R.id.stop));
    assertTrue(options.findItem(R.id.refresh) == null);

    tapTrack();
    assertTrue(service.isPlaying());
    shadowOf(radio).clickMenuItem(R.id.stop);
    runService();
    assertTrue(service.isStopped());

    shadowOf(radio).clickMenuItem(R.id.goto_current_track);
    assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    assertFalse(radio.isFinishing());
  }

  private static MenuItem contextItem(int group) {
    RoboMenuItem item = new RoboMenuItem(0);
    item.setGroupId(group);
    return item;
  }
}
