package com.dalvitix.dev16.greekaudiobible;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio239657 to Audio41019: each screen, opened from the navigation list, shows a track's info through its own four
 * helper files (the tags of a file, the fallback for a bundled track that can't be opened, a
 * station that can't be read, the "unable" message): see TrackInfoCheck.assertHelpers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfo239657To41019Test {

  /** Each screen with its own fields for the track being looked up and for the station last found bad. */
  private static final String[][] SCREENS = {
      {"Audio239657", "pendingItem", "lastTrackInfoHtml"},
      {"Audio239658", "pendingItem", "lastBadHtml"},
      {"Audio239660", "trackInfoItem", "lastBad7Html"},
      {"Audio239661", "pendingItem", "lastBadHtml"},
      {"Audio239662", "pendingTrack", "lastBadHtmlUrl"},
      {"Audio239663", "gettingTrackInfo", "lastTrackInfoHtml"},
      {"Audio239664", "pendingTrackInfoItem", "lastBadHtml"},
      {"Audio239665", "pendingTrackInfoItem", "lastBad7Html"},
      {"Audio41014", "pendingItem", "lastFailedUrl"},
      {"Audio41019", "pendingTrackInfoItem", "lastBadHtml"}};

  /**
   * One check, so one launcher and one service host, serves all ten screens.
   */
  private TrackInfoCheck check;

  @Before
  public void setUp() throws Exception {
    check = new TrackInfoCheck();
  }

  @After
  public void tearDown() {
    // Ends the launcher and services and stops the loopback servers.
    check.close();
  }

  @Test
  public void eachScreenShowsTrackInfoThroughItsOwnHelpers() throws Exception {
    // The second and third entries must match field names declared on that screen's own class, or
    // the reflective lookup fails.
    for (String[] screen : SCREENS) {
      check.assertHelpers(screen[0], screen[1], screen[2]);
    }
  }
}
