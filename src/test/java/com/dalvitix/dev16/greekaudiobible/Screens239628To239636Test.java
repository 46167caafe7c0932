/*
 * Opens Audio239629, waits until its list shows two rows, picks the track-info entry from the
 * first row's long-press menu, and checks the dialog's title and description and the logged
 * analytics event. setUp clears Analytics.events, so the final contains check sees only this
 * test's events. tearDown destroys the opened screen, runs the services and stops TrackServer.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens Audio239628 to Audio239636: Audio239629 shows a bundled track's info, asked from its
 * context menu, through its own helper classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens239628To239636Test {

  /** The context menu group of a track's info. */
  private static final int TRACK_INFO = 6;

  private ServiceHost services;
  /**
   * Kept in a field so tearDown can destroy whichever screen open built.
   */
  private ActivityController<? extends Activity> controller;

  @Before
  public void setUp() {
    Analytics.events.clear();
    services = new ServiceHost();
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    services.run();
    TrackServer.stop();
  }

  private Activity open(Class<? extends Activity> screen) {
    controller = Robolectric.buildActivity(screen).setup();
    final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
    // The rows must exist before a child at a given position is read. Two is the number this
    // screen's list shows.
    services.until(() -> list.getChildCount() == 2);
    return controller.get();
  }

  /** Chooses "Track info" in the context menu of the screen's track at position. */
  private void askTrackInfo(Activity screen, int position) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
    MenuItem item = null;
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == TRACK_INFO) item = menu.getItem(i);
    }
    assertNotNull(item);
    screen.onContextItemSelected(item);
    services.run();
  }

  @Test
  public void audio239629ShowsABundledTracksInfoThroughItsHelper() throws Exception {
    final Audio239629 screen = (Audio239629) open(Audio239629.class);

    askTrackInfo(screen, 0);
    // The screen's own showingTrackInfo flag is read directly. The test goes on once
    // services.until sees it set.
    services.until(() -> screen.showingTrackInfo);

    // The latest dialog shown is taken as the track-info dialog.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Bundled track", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals("A short tone that ships with the app",
        ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    assertTrue(Analytics.events.contains("action Audio/Show Track Info/MediaMetadata"));
  }
}
