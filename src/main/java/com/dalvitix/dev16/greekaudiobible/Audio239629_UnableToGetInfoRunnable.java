package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Failure path that leaves the track info fields untouched and opens no info dialog.
 */
final class Audio239629_UnableToGetInfoRunnable
  implements Runnable
{
  final Audio239629 activity;

  Audio239629_UnableToGetInfoRunnable(Audio239629 audio)
  {
    this.activity = audio;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio239629.DIALOG_TRACK_INFO_LOADING);
    // Dialog 3 is dismissed first so it does not stay up behind the message.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
