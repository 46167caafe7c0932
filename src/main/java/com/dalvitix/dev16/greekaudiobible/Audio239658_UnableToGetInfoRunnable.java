/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239658_UnableToGetInfoRunnable
  implements Runnable
{
  final Audio239658 outer;

  Audio239658_UnableToGetInfoRunnable(Audio239658 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
