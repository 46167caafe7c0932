/*
 * Checks Audio41034 and Audio41041, whose track info goes through separate helper classes. For
 * each screen it waits for two rows, then for each row builds the row's real context menu and
 * selects the entry in the track-info group. It waits for the MediaMetadata event, then checks the
 * dialog's title, its description and the hidden shoutcast field. The screen is destroyed and its
 * intents are delivered before the next class is opened.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The screens of Audio41032 to Audio41042 whose track info goes through helper classes of their own
 * (Audio41034_*, Audio41041_*) rather than inline callbacks: the track info of a bundled and a
 * remote track is read and shown through them.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens41032To41042Test {

  /**
   * Group id of the context-menu entry that asks for track info.
   */
  private static final int TRACK_INFO = 6;

  private ServiceHost services;

  @Before
  public void setUp() throws Exception {
    TrackServer.start();
    // Every source the player opens reports a 2000 ms duration, with no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    services = new ServiceHost();
  }

  @After
  public void tearDown() {
    TrackServer.stop();
  }

  @Test
  public void theHelperClassesShowTheTrackInfoOfABundledAndARemoteTrack() {
    for (Class<? extends Activity> type : java.util.Arrays.<Class<? extends Activity>>asList(Audio41034.class, Audio41041.class)) {
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
      Activity screen = controller.get();
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      services.until(() -> list.getChildCount() == 2);

      String[][] tracks = {
          {"Bundled track", "A short tone that ships with the app"},
          {"Remote track", "A file fetched from the loopback server"}};
      for (int position = 0; position < tracks.length; position++) {
        // Cleared per track, so the wait below sees only this track's event and not the previous
        // row's.
        Analytics.events.clear();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(position).createContextMenu(menu);
        // The last entry in the track-info group is kept; if the menu has none, null is passed on.
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
          if (menu.getItem(i).getGroupId() == TRACK_INFO) item = menu.getItem(i);
        }
        screen.onContextItemSelected(item);
        services.until(() -> Analytics.events.contains("action Audio/Show Track Info/MediaMetadata"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(type.getSimpleName(), dialog.isShowing());
        assertEquals(tracks[position][0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(tracks[position][1], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The shoutcast line applies only to stations, so for these two tracks it must be GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // Robolectric prepares a managed dialog only when it makes it: the next one is made anew
        screen.removeDialog(2);
      }
      // Destroying the screen and delivering its last intents keeps them from reaching the next
      // screen.
      controller.pause().stop().destroy();
      services.run();
    }
  }
}
