/*
 * Runnable that removes the activity's dialog with id 3, then shows a long toast saying the track
 * info could not be retrieved.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239653_DismissRunnable implements Runnable
{
   final Audio239653 activity;

   Audio239653_DismissRunnable(Audio239653 activity)
   {
      this.activity = activity;
   }

   @Override
   public void run()
   {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
