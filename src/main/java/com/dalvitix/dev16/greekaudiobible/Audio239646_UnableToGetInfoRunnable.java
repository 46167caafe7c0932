package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Posted to close the waiting dialog and report the failure. No info dialog is opened.
 */
final class Audio239646_UnableToGetInfoRunnable implements Runnable {
   final Audio239646 outer;

   Audio239646_UnableToGetInfoRunnable(Audio239646 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // The progress dialog 3 is removed before the message is shown.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
