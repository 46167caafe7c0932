package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Runs when there is no track to look up. It closes the waiting dialog and shows a toast.
 */
final class Audio41038_UnableToGetInfoRunnable
  implements Runnable
{
  final Audio41038 outer;

  Audio41038_UnableToGetInfoRunnable(Audio41038 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is removed first so the message is not hidden behind it.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
