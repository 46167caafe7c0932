package com.dalvitix.dev16.greekaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio239626, 239628, 239629, 239630 and 239631 fill the track-info dialog through their own
 * helper files: a file's tags (metadata listener), a bundled track that can't be opened
 * (fallback), a station that can't be reached (station listener's error), and the "unable"
 * message when there is no track to look up.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfo239626To239631Test {

  private static final String[] SCREENS = {
      "Audio239626", "Audio239628", "Audio239629", "Audio239630", "Audio239631"};
  /** Each screen's own names for the track being looked up and the station last found unreadable. */
  private static final String[] PENDING_TRACK = {
      "gettingTrackInfo", "pendingAudioItem", "trackInfoItem", "trackInfoItem", "pendingItem"};
  private static final String[] BAD_STATION = {
      "lastInvalidPageHtml", "lastInvalidHtml", "lastBadInfoUrl", "lastInvalidHtml", "lastBad7Html"};

  private TrackInfoCheck check;

  @Before
  public void setUp() throws Exception {
    check = new TrackInfoCheck();
    // Audio239626's list expands a feed served on the app's fixed port, which these tests leave
    // alone: the screen finds its list saved instead (a bundled track opens in the list's folder).
    Playlist saved = new Playlist.PlaylistExpander("Audio239626", "Saved").addTracks(
        new String[] {"track01.ogg"}, new String[] {"Bundled"}, new String[] {""}, new String[] {"asset"}).build();
    new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio239626_playlist.json");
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
      // the screen's list is shown (a saved one is read first)
      RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
      check.services.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
      Field pending = type.getDeclaredField(PENDING_TRACK[i]);
      pending.setAccessible(true);
      Field badStation = type.getDeclaredField(BAD_STATION[i]);
      badStation.setAccessible(true);

      Dialog info = showInfo(screen, pending, new AudioItem(check.tagged, "Tagged", "Has tags", AudioItem.Type.FILE));
      assertEquals(name, "Tagged", TrackInfoCheck.shown(info, R.id.title_text));
      assertEquals(name, "Choir", TrackInfoCheck.shown(info, R.id.artist_text));
      assertEquals(name, "Psalms", TrackInfoCheck.shown(info, R.id.album_text));
      assertEquals(name, "1999", TrackInfoCheck.shown(info, R.id.year_text));
      assertEquals(name, "Has tags", TrackInfoCheck.shown(info, R.id.description_text));
      assertEquals(name, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      assertEquals(name, "action Audio/Show Track Info/MediaMetadata", events.get(events.size() - 1));

      info = showInfo(screen, pending, new AudioItem("absent.ogg", "Absent", "Not bundled", AudioItem.Type.ASSET));
      assertEquals(name, "Absent", TrackInfoCheck.shown(info, R.id.title_text));
      assertEquals(name, View.GONE, info.findViewById(R.id.album_text).getVisibility());
      assertEquals(name, "Not bundled", TrackInfoCheck.shown(info, R.id.description_text));
      assertEquals(name, "action Audio/Show Track Info/Error (AssetFileDescriptor)", events.get(events.size() - 1));

      info = showInfo(screen, pending, new AudioItem(check.station, "Live", "", AudioItem.Type.STREAM));
      assertEquals(name, "Live", TrackInfoCheck.shown(info, R.id.title_text));
      assertEquals(name, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      assertEquals(name, check.station, badStation.get(screen));
      assertEquals(name, "action Audio/Show Track Info/Invalid 7.html", events.get(events.size() - 1));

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

  /** As TrackInfoCheck.showInfo, with the screen's own field for the track being looked up. */
  private Dialog showInfo(Activity screen, Field pending, AudioItem track) throws Exception {
    screen.removeDialog(2);
    pending.set(screen, track);
    screen.showDialog(3);
    check.services.until(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
    Dialog dialog = shadowOf(screen).getDialogById(2);
    assertNotNull(dialog);
    return dialog;
  }
}
