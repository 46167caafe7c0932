package com.dalvitix.dev16.greekaudiobible;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio41021 to Audio41042: each screen, opened from the navigation list, shows a track's info through its own four
 * helper files (the tags of a file, the fallback for a bundled track that can't be opened, a
 * station that can't be read, the "unable" message): see TrackInfoCheck.assertHelpers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfo41021To41042Test {

  /** Each screen with its own fields for the track being looked up and for the station last found bad. */
  private static final String[][] SCREENS = {
      {"Audio41021", "trackItem", "lastBadHtml"},
      {"Audio41025", "pendingInfoItem", "lastBad7Html"},
      {"Audio41026", "trackInfoItem", "lastInvalidPage"},
      {"Audio41029", "pendingItem", "lastInvalidUrl"},
      {"Audio41031", "pendingAudioItem", "lastInvalidInfoHtml"},
      {"Audio41032", "pendingTrackInfoItem", "lastBadHtml"},
      {"Audio41033", "pendingItem", "lastInvalidInfoUrl"},
      {"Audio41035", "pendingItem", "lastHtml"},
      {"Audio41037", "gettingTrackItem", "lastBadHtml"},
      {"Audio41038", "gettingTrackInfoItem", "lastBadHtml"},
      {"Audio41042", "trackInfoItem", "lastBadHtml"}};

  /**
   * One check, so one launcher and one service host, serves all eleven screens.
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
    for (String[] screen : SCREENS) {
      // Each screen names its own pending and lastBad fields; they must match its declared fields
      // exactly, or reflection fails.
      check.assertHelpers(screen[0], screen[1], screen[2]);
    }
  }
}
