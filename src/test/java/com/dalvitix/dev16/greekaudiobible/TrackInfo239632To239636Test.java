package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio239632 to Audio239636 fill the track-info dialog through their own helper files: a file's
 * tags (metadata listener), a bundled track that can't be opened (fallback), a station that can't
 * be reached (station listener's error), and the "unable" message when there is no track to look up.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfo239632To239636Test {

  private static final String[] SCREENS = {
      "Audio239632", "Audio239633", "Audio239634", "Audio239635", "Audio239636"};
  /** Each screen's field for the track whose info is pending (TrackInfoCheck.showInfo's gettingTrackInfo). */
  private static final String[] PENDING = {
      "pendingItem", "pendingItem", "pendingItem", "pendingAudioItem", "pendingAudioItem"};
  /** Each screen's field for the station address whose status page failed. */
  private static final String[] BAD_PAGE = {
      "lastInvalidUrl", "lastBadHtml", "lastBadHtml", "lastInvalidHtml", "lastBad7Html"};
  /** How each screen's tag listener and fallback log to Analytics (239632 and 239633 as events). */
  private static final String[] KIND = {"event", "event", "action", "action", "action"};

  private TrackInfoCheck check;

  @Before
  public void setUp() throws Exception {
    check = new TrackInfoCheck();
  }

  @After
  public void tearDown() {
    check.close();
  }

  @Test
  public void eachScreenFillsTheTrackInfoDialogThroughItsHelpers() throws Exception {
    List<String> events = Analytics.events;
    for (int i = 0; i < SCREENS.length; i++) {
      String name = SCREENS[i];
      ActivityController<? extends Activity> controller = check.open(name);
      Activity screen = controller.get();
      Class<? extends Activity> type = screen.getClass();

      Dialog info = showInfo(screen, PENDING[i], new AudioItem(check.tagged, "Tagged", "Has tags", AudioItem.Type.FILE));
      assertEquals(name, "Tagged", TrackInfoCheck.shown(info, R.id.title_text));
      assertEquals(name, "Choir", TrackInfoCheck.shown(info, R.id.artist_text));
      assertEquals(name, "Psalms", TrackInfoCheck.shown(info, R.id.album_text));
      assertEquals(name, "1999", TrackInfoCheck.shown(info, R.id.year_text));
      assertEquals(name, "Has tags", TrackInfoCheck.shown(info, R.id.description_text));
      assertEquals(name, KIND[i] + " Audio/Show Track Info/MediaMetadata", events.get(events.size() - 1));

      info = showInfo(screen, PENDING[i], new AudioItem("absent.ogg", "Absent", "Not bundled", AudioItem.Type.ASSET));
      assertEquals(name, "Absent", TrackInfoCheck.shown(info, R.id.title_text));
      assertEquals(name, View.GONE, info.findViewById(R.id.album_text).getVisibility());
      assertEquals(name, "Not bundled", TrackInfoCheck.shown(info, R.id.description_text));
      assertEquals(name, KIND[i] + " Audio/Show Track Info/Error (AssetFileDescriptor)", events.get(events.size() - 1));

      info = showInfo(screen, PENDING[i], new AudioItem(check.station, "Live", "", AudioItem.Type.STREAM));
      assertEquals(name, "Live", TrackInfoCheck.shown(info, R.id.title_text));
      assertEquals(name, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      assertEquals(name, check.station, type.getDeclaredField(BAD_PAGE[i]).get(screen));
      assertEquals(name, "action Audio/Show Track Info/Invalid 7.html", events.get(events.size() - 1));

      screen.removeDialog(2);
      ShadowToast.reset();
      type.getDeclaredField(PENDING[i]).set(screen, null);
      screen.showDialog(3);
      check.services.until(() -> ShadowToast.getLatestToast() != null);
      assertEquals(name, screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
      assertNull(name, shadowOf(screen).getDialogById(3));

      controller.pause().stop().destroy();
      check.services.run();
    }
  }

  /**
   * TrackInfoCheck.showInfo with the screen's own pending-track field: these screens keep the
   * track under another name than gettingTrackInfo.
   */
  private Dialog showInfo(Activity screen, String pending, AudioItem track) throws Exception {
    screen.removeDialog(2);
    screen.getClass().getDeclaredField(pending).set(screen, track);
    screen.showDialog(3);
    check.services.until(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
    Dialog dialog = shadowOf(screen).getDialogById(2);
    assertNotNull(dialog);
    return dialog;
  }
}
