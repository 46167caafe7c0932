/*
 * For each of four screens in turn, it opens the screen, plays its first row, then sends
 * AudioService an intent with the pause action the service itself reports, and checks that the
 * screen swaps its pause button for play. Because the pause comes to the service and not from the
 * screen's button, the screen can only change by following what the service announces. One
 * TrackServer and one ServiceHost serve all four screens, and each screen is destroyed before the
 * next opens.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the screens Audio239652 to Audio239664 do beyond the shared ScreensTest: the screens whose
 * copies named the service's actions and broadcasts under another package follow a pause the
 * service announces.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens239652To239664Test {

  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceHost services;

  @Before
  public void setUp() throws Exception {
    TrackServer.start();
    // The provider answers for any data source with a 2000 ms duration, so every track can be
    // prepared without being registered.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    services = new ServiceHost();
  }

  @After
  public void tearDown() {
    TrackServer.stop();
  }

  @Test
  public void screensFollowAPauseTheServiceAnnounces() {
    for (Class<? extends Activity> type : Arrays.asList(Audio239657.class, Audio239660.class, Audio239661.class,
        Audio239662.class)) {
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
      Activity screen = controller.get();
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      // Waits until the list has rows before clicking the first one.
      services.until(() -> list.getChildCount() > 0);
      list.getChildAt(0).performClick();
      services.until(() -> services.audio.isPlaying());
      // The screen's class name is the assertion message, so a failure names the screen that did
      // not follow.
      assertEquals(type.getSimpleName(), View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

      // An explicit intent to AudioService, with no data, carrying the action returned by
      // getPauseAction.
      app.startService(new Intent(services.audio.getPauseAction(), null, app, AudioService.class));
      services.until(() -> services.audio.isPaused());
      assertEquals(type.getSimpleName(), View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
      assertEquals(type.getSimpleName(), View.GONE, screen.findViewById(R.id.pause).getVisibility());
      // The screen is destroyed and the services run before the next screen opens, so only one
      // screen is attached at a time.
      controller.pause().stop().destroy();
      services.run();
    }
  }
}
