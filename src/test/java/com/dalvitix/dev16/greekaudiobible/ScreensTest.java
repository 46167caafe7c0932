/*
 * Walks every screen listed in R.array.activity_000_classes, starting from the launcher, which
 * must be its first entry. For index i it selects entry i of the launcher's navigation submenu and
 * builds the screen from the intent that started. It checks the title, taps the first row, and
 * waits until AudioService plays that track from under a second in. All screens share one
 * ServiceHost, so AudioService keeps whatever earlier screens played, and the position check shows
 * each tap starts its track over.
 */
package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TextView;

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
 * Every screen of the navigation list (R.array.activity_000_classes), from the start: opened
 * through the launcher's navigation list, its tracks listed, and its first track played through
 * AudioService by a tap, from its start, whatever the screens before it played.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private ServiceHost services;

  @Before
  public void setUp() throws Exception {
    TrackServer.start();
    ShoutcastStation.start();
    // Every source reports a 2000 ms duration, so a track can start and report a position.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    services = new ServiceHost();
  }

  @After
  public void tearDown() {
    // Services end before the servers they read from.
    services.stop();
    ShoutcastStation.stop();
    TrackServer.stop();
  }

  @Test
  public void everyScreenOpensFromTheNavigationListAndPlaysATrack() throws Exception {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    // Resolved from the manifest's MAIN/LAUNCHER filter, limited to this package.
    String launcher = context.getPackageManager().resolveActivity(main, 0).activityInfo.name;
    String[] screens = context.getResources().getStringArray(R.array.activity_000_classes);
    assertEquals("the first screen is the launcher", launcher, screens[0]);
    ActivityController<? extends Activity> launched = open(launcher, main);
    Activity start = launched.get();

    for (int i = 0; i < screens.length; i++) {
      // Fetched from the launcher each time, so every entry is opened from the same screen.
      SubMenu navigation = navigationList(start);
      MenuItem entry = navigation.getItem(i);
      navigation.performIdentifierAction(entry.getItemId(), 0);
      // getNextStartedActivity removes the intent it returns, so each pass sees only the start its
      // own selection caused.
      Intent opened = shadowOf(start).getNextStartedActivity();
      assertNotNull(screens[i] + " is not opened", opened);
      assertEquals(screens[i], opened.getComponent().getClassName());

      // Built from the recorded intent, so the screen gets whatever extras the navigation entry
      // put in it.
      ActivityController<? extends Activity> controller = open(screens[i], opened);
      Activity screen = controller.get();
      assertEquals(entry.getTitle(), screen.getTitle());
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      services.until(() -> list.getChildCount() > 0);

      String title = ((TextView) list.getChildAt(0).findViewById(R.id.track_list_title)).getText().toString();
      list.getChildAt(0).performClick();
      services.until(() -> services.audio.isPlaying());
      // The played item's title must equal the text of the row that was tapped.
      assertEquals(screens[i], title, services.audio.getCurrentItem().title);
      int position = services.audio.getPosition();
      // Under 1000 ms counts as the start; a position carried over from an earlier screen fails
      // here, with that screen named.
      assertTrue(screens[i] + " starts its track at 0:00, not " + position + " ms", position < 1000);
      controller.pause().stop().destroy();
      // Delivers intents the screen sent while closing before the next one opens.
      services.run();
    }
    launched.pause().stop().destroy();
  }

  @SuppressWarnings("unchecked")
  private static ActivityController<? extends Activity> open(String name, Intent intent) throws Exception {
    // The class names come from resources and the manifest, so the cast to an Activity class is
    // unchecked.
    return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
  }

  /** The "Screens" submenu of the screen's options menu, as its toolbar shows it. */
  private static SubMenu navigationList(Activity screen) {
    // Runs queued main-looper work before the toolbar's menu is read.
    shadowOf(Looper.getMainLooper()).idle();
    Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    // The submenu is found by its title, R.string.navigation_title, not by id; a screen without it
    // fails with its name.
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).hasSubMenu()
          && screen.getString(R.string.navigation_title).equals(menu.getItem(i).getTitle().toString())) {
        return menu.getItem(i).getSubMenu();
      }
    }
    throw new AssertionError("no navigation list in " + screen.getClass().getSimpleName());
  }
}
