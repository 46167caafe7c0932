/*
 * Runnable that removes dialog 3 from an Audio41034 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41034_ShowTrackInfoMissingItem implements Runnable {
   Audio41034_ShowTrackInfoMissingItem(Audio41034 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio41034 owner;
}
