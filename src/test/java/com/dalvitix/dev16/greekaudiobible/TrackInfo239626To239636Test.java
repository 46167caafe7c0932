package com.dalvitix.dev16.greekaudiobible;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio239626 to Audio239636: each screen, opened from the navigation list, shows a track's info through its own four
 * helper files (the tags of a file, the fallback for a bundled track that can't be opened, a
 * station that can't be read, the "unable" message): see TrackInfoCheck.assertHelpers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfo239626To239636Test {

  /** Each screen with its own fields for the track being looked up and for the station last found bad. */
  private static final String[][] SCREENS = {
      {"Audio239626", "gettingTrackInfo", "lastInvalidPageHtml"},
      {"Audio239628", "pendingAudioItem", "lastInvalidHtml"},
      {"Audio239629", "trackInfoItem", "lastBadInfoUrl"},
      {"Audio239630", "trackInfoItem", "lastInvalidHtml"},
      {"Audio239631", "pendingItem", "lastBad7Html"},
      {"Audio239632", "pendingItem", "lastInvalidUrl"},
      {"Audio239633", "pendingItem", "lastBadHtml"},
      {"Audio239634", "pendingItem", "lastBadHtml"},
      {"Audio239635", "pendingAudioItem", "lastInvalidHtml"},
      {"Audio239636", "pendingAudioItem", "lastBad7Html"}};

  /**
   * One check serves every screen: one launcher, one service host, one tagged-file server and one
   * dead station address.
   */
  private TrackInfoCheck check;

  @Before
  public void setUp() throws Exception {
    check = new TrackInfoCheck();
  }

  @After
  public void tearDown() {
    // Stops what the check started, so the next test class can start its own.
    check.close();
  }

  @Test
  public void eachScreenShowsTrackInfoThroughItsOwnHelpers() throws Exception {
    // The two field names are looked up by reflection on that screen's own class; if a name
    // doesn't match, that screen fails.
    for (String[] screen : SCREENS) {
      check.assertHelpers(screen[0], screen[1], screen[2]);
    }
  }
}
