package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41034_ShowTrackInfoMissingItem implements Runnable {
   Audio41034_ShowTrackInfoMissingItem(Audio41034 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Passing 1 as the duration is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio41034 owner;
}
