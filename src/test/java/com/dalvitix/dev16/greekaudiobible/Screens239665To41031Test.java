package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The screens Audio239665 to Audio41031: the track-info dialog of a bundled track (Audio41029's)
 * shows the tags read from the asset under the track's own title.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens239665To41031Test {

  /** Every bundled track the screens open is the same data source here. */
  private static final DataSource BUNDLED = DataSource.toDataSource("bundled track");

  private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
  private AudioCacheService cache;
  private AudioService audio;

  @Before
  public void setUp() {
    // Every asset file descriptor opens as the data source "bundled track", so metadata added
    // under BUNDLED is what the screens read; tearDown resets this.
    DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
    // the screens bind the services they use
    Application app = RuntimeEnvironment.getApplication();
    Intent bindCache = new Intent(app, AudioCacheService.class);
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    // bindService from the screens is answered with these instances' binders, so the screens talk
    // to services the test can destroy.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
    audio = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
  }

  @After
  public void tearDown() {
    for (ActivityController<? extends Activity> screen : screens) {
      screen.pause().stop().destroy();
    }
    // Services are destroyed after the screens that bound them, then the looper drains what that
    // posted.
    audio.onDestroy();
    cache.onDestroy();
    shadowOf(Looper.getMainLooper()).idle();
    DataSource.reset();
  }

  /** Opens the screen and asks for the track info of its first track, the bundled one. */
  private Activity showTrackInfo(Class<? extends Activity> screenClass) {
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
    screens.add(controller);
    Activity screen = controller.get();
    // Group 6 alone selects track info; the screen decides which track is asked about.
    RoboMenuItem trackInfo = new RoboMenuItem(0);
    trackInfo.setGroupId(6);
    screen.onContextItemSelected(trackInfo);
    return screen;
  }

  /** @return the track-info dialog's text view, once the lookup has ended, or null if none shows */
  private static TextView infoView(int id) throws InterruptedException {
    Supplier<Dialog> infoDialog = () -> ShadowDialog.getShownDialogs().stream()
        .filter(d -> d.isShowing() && d.findViewById(R.id.title_text) != null).findFirst().orElse(null);
    // At most 100 rounds of 20 ms, about 2 s, running posted main-thread work each round; null if
    // no dialog showed.
    for (int i = 0; i < 100 && infoDialog.get() == null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return infoDialog.get() == null ? null : (TextView) infoDialog.get().findViewById(id);
  }

  @Test
  public void theTrackInfoDialogShowsTheBundledTracksTagsUnderItsOwnTitle() throws Exception {
    ShadowMediaMetadataRetriever.addMetadata(BUNDLED, MediaMetadataRetriever.METADATA_KEY_TITLE, "Psalm");
    ShadowMediaMetadataRetriever.addMetadata(BUNDLED, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");

    showTrackInfo(Audio41029.class);

    // The tag title "Psalm" is read, but the track's own title is shown; the artist comes from the
    // tag.
    assertEquals("Bundled track", infoView(R.id.title_text).getText().toString());
    assertEquals("Choir", infoView(R.id.artist_text).getText().toString());
  }
}
