package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * These screens fill the track-info dialog through their own helper files: a file's tags
 * (metadata listener), a bundled track that can't be opened (fallback), a station that can't be
 * reached (station listener's error), and the "unable" message when there is no track to look up.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfo41021To41032Test {

  private static final String[] SCREENS = {
      "Audio41021", "Audio41025", "Audio41026", "Audio41029", "Audio41031", "Audio41032"};
  /** Each screen's own names for the track being looked up and the station page that gave no info. */
  private static final String[] PENDING = {
      "trackItem", "pendingInfoItem", "trackInfoItem", "pendingItem", "pendingAudioItem", "pendingTrackInfoItem"};
  private static final String[] BAD_PAGE = {
      "lastBadHtml", "lastBad7Html", "lastInvalidPage", "lastInvalidUrl", "lastInvalidInfoHtml", "lastBadHtml"};
  /** A station's info is logged by the screen's own showTrackInfo: as an event on 41025 and 41026. */
  private static final String[] STATION_KIND = {"action", "event", "event", "action", "action", "action"};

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
    for (int s = 0; s < SCREENS.length; s++) {
      String name = SCREENS[s];
      ActivityController<? extends Activity> controller = check.open(name);
      Activity screen = controller.get();
      Class<? extends Activity> type = screen.getClass();
      if (name.equals("Audio41032")) {
        // Its playlist is the loopback feed's, which this test does not serve (fixed port): it
        // gets an empty one, as a bundled track's path is read from the playlist's folder.
        Field playlist = type.getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(screen, new Playlist(new ArrayList<AudioItem>()));
      }

      Dialog info = showInfo(screen, PENDING[s], new AudioItem(check.tagged, "Tagged", "Has tags", AudioItem.Type.FILE));
      assertEquals(name, "Tagged", TrackInfoCheck.shown(info, R.id.title_text));
      assertEquals(name, "Choir", TrackInfoCheck.shown(info, R.id.artist_text));
      assertEquals(name, "Psalms", TrackInfoCheck.shown(info, R.id.album_text));
      assertEquals(name, "1999", TrackInfoCheck.shown(info, R.id.year_text));
      assertEquals(name, "Has tags", TrackInfoCheck.shown(info, R.id.description_text));
      assertEquals(name, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      assertEquals(name, "action Audio/Show Track Info/MediaMetadata", events.get(events.size() - 1));

      info = showInfo(screen, PENDING[s], new AudioItem("absent.ogg", "Absent", "Not bundled", AudioItem.Type.ASSET));
      assertEquals(name, "Absent", TrackInfoCheck.shown(info, R.id.title_text));
      assertEquals(name, View.GONE, info.findViewById(R.id.album_text).getVisibility());
      assertEquals(name, "Not bundled", TrackInfoCheck.shown(info, R.id.description_text));
      assertEquals(name, "action Audio/Show Track Info/Error (AssetFileDescriptor)", events.get(events.size() - 1));

      info = showInfo(screen, PENDING[s], new AudioItem(check.station, "Live", "", AudioItem.Type.STREAM));
      assertEquals(name, "Live", TrackInfoCheck.shown(info, R.id.title_text));
      assertEquals(name, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      assertEquals(name, check.station, type.getDeclaredField(BAD_PAGE[s]).get(screen));
      assertEquals(name, STATION_KIND[s] + " Audio/Show Track Info/Invalid 7.html", events.get(events.size() - 1));

      screen.removeDialog(2);
      ShadowToast.reset();
      screen.showDialog(3);
      check.services.until(() -> ShadowToast.getLatestToast() != null);
      assertEquals(name, screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
      assertNull(name, shadowOf(screen).getDialogById(3));

      controller.pause().stop().destroy();
      check.services.run();
    }
  }

  /** As TrackInfoCheck.showInfo, with the screen's own name for the track being looked up. */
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
