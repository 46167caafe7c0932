/*
 * Removes dialog 3, then shows a long toast saying the track info could not be fetched, using the
 * Audio239662 as the context.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239662_UnableToGetInfoRunnable implements Runnable
{
  final Audio239662 audio;

  Audio239662_UnableToGetInfoRunnable(Audio239662 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Closes the progress dialog before showing the failure.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
