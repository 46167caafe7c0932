package com.dalvitix.dev16.greekaudiobible;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio41024, 41027, 41028, 41030, 41036, 41039 and 41040: each screen, opened from the navigation list, shows a track's info through its own four
 * helper files (the tags of a file, the fallback for a bundled track that can't be opened, a
 * station that can't be read, the "unable" message): see TrackInfoCheck.assertHelpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens41024To41040Test {

  /** Each screen with its own fields for the track being looked up and for the station last found bad. */
  private static final String[][] SCREENS = {
      {"Audio41024", "gettingTrackInfo", "lastInvalidPageHtml"},
      {"Audio41027", "gettingTrackInfo", "lastInvalidPageHtml"},
      {"Audio41028", "gettingTrackInfo", "lastInvalidPageHtml"},
      {"Audio41030", "gettingTrackInfo", "lastInvalidPageHtml"},
      {"Audio41036", "gettingTrackInfo", "lastInvalidPageHtml"},
      {"Audio41039", "gettingTrackInfo", "lastInvalidPageHtml"},
      {"Audio41040", "gettingTrackInfo", "lastInvalidPageHtml"}};

  /**
   * One check serves every screen below: one launcher, one service host and one pair of loopback
   * servers.
   */
  private TrackInfoCheck check;

  @Before
  public void setUp() throws Exception {
    check = new TrackInfoCheck();
  }

  @After
  public void tearDown() {
    // Ends the launcher and the services and stops the servers the check started, so the next test
    // class can start its own.
    check.close();
  }

  @Test
  public void eachScreenShowsTrackInfoThroughItsOwnHelpers() throws Exception {
    // The screens share the check and run in order; the first failed assertion stops the ones
    // after it.
    for (String[] screen : SCREENS) {
      check.assertHelpers(screen[0], screen[1], screen[2]);
    }
  }
}
