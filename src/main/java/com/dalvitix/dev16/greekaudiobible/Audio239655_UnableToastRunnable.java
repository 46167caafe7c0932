/*
 * Closes the track info loading dialog and shows a long toast saying the track info could not be
 * obtained; no other owner state changes.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239655_UnableToastRunnable implements Runnable {
    final Audio239655 owner;

    Audio239655_UnableToastRunnable(Audio239655 owner)
    {
      this.owner = owner;
    }

    @Override
    public final void run()
    {
      this.owner.removeDialog(Audio239655.DIALOG_TRACK_INFO_LOADING);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
