/*
 * Checks that Audio239650 shows a bundled track's info when handed a bare RoboMenuItem in group 6,
 * with no real context menu built. The test then polls the main looper every 20 ms for up to 10
 * seconds until the latest dialog is showing and holds a title_text view. It then checks the
 * title, the hidden shoutcast_text and the analytics event.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens Audio239639 to Audio239650 where they differ from the first screen in a way the
 * shared ScreensTest does not reach: Audio239650 shows a file track's info through its own named
 * listener class.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens239639To239650Test {

  @Test
  public void audio239650ShowsABundledTracksInfoThroughItsNamedListener() throws Exception {
    ServiceHost services = new ServiceHost();
    ActivityController<Audio239650> controller = Robolectric.buildActivity(Audio239650.class).setup();
    Audio239650 screen = controller.get();
    // Runs the tasks the screen posted during setup before the menu item is sent.
    shadowOf(Looper.getMainLooper()).idle();

    RoboMenuItem trackInfo = new RoboMenuItem(0);
    trackInfo.setGroupId(6);
    screen.onContextItemSelected(trackInfo);

    // Each pass sleeps to give background work time, then idles the main looper to deliver what it
    // posted. The loop ends once title is found or 10000 ms have passed, and assertNotNull reports
    // the timeout.
    long end = System.currentTimeMillis() + 10000;
    View title;
    do {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      title = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.title_text) : null;
    } while (title == null && System.currentTimeMillis() < end);

    assertNotNull("no track info dialog", title);
    assertEquals("Bundled track", ((TextView) title).getText().toString());
    // shoutcast_text is found through the title view's parent, in the same dialog layout.
    assertEquals(View.GONE, ((View) title.getParent()).findViewById(R.id.shoutcast_text).getVisibility());
    assertTrue(Analytics.events.contains("action Audio/Show Track Info/MediaMetadata"));
    controller.pause().stop().destroy();
  }
}
