package com.dalvitix.dev16.greekaudiobible;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio239639 to Audio239656: each screen, opened from the navigation list, shows a track's info through its own four
 * helper files (the tags of a file, the fallback for a bundled track that can't be opened, a
 * station that can't be read, the "unable" message): see TrackInfoCheck.assertHelpers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfo239639To239656Test {

  /** Each screen with its own fields for the track being looked up and for the station last found bad. */
  private static final String[][] SCREENS = {
      {"Audio239639", "pendingItem", "lastInvalidPage"},
      {"Audio239641", "pendingTrackItem", "lastBadHtml"},
      {"Audio239642", "pendingItem", "lastBadPage"},
      {"Audio239643", "pendingTrackItem", "lastInvalidTrackUrl"},
      {"Audio239645", "pendingInfoItem", "lastBadHtml"},
      {"Audio239646", "pendingAudioItem", "lastBadHtml"},
      {"Audio239647", "gettingTrackInfoItem", "lastBadHtml"},
      {"Audio239649", "pendingTrackItem", "lastInvalidInfoHtml"},
      {"Audio239652", "pendingTrackInfoItem", "lastInvalidInfoUrl"},
      {"Audio239656", "pendingTrackInfoItem", "lastBadHtml"}};

  /**
   * All ten screens share this check, opened from the same launcher.
   */
  private TrackInfoCheck check;

  @Before
  public void setUp() throws Exception {
    check = new TrackInfoCheck();
  }

  @After
  public void tearDown() {
    // Ends the launcher and the services, then the loopback servers.
    check.close();
  }

  @Test
  public void eachScreenShowsTrackInfoThroughItsOwnHelpers() throws Exception {
    // pending and lastBad differ from screen to screen and must match the field names declared on
    // that screen's class.
    for (String[] screen : SCREENS) {
      check.assertHelpers(screen[0], screen[1], screen[2]);
    }
  }
}
