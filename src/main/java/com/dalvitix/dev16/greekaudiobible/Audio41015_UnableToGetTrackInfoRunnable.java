/*
 * Removes dialog 3 of the outer activity and shows a long toast saying track info could not be
 * had.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41015_UnableToGetTrackInfoRunnable implements Runnable {
  final Audio41015 outer;

  Audio41015_UnableToGetTrackInfoRunnable(Audio41015 audio) {
    outer = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
