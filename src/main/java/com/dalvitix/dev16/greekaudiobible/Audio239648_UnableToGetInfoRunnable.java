/*
 * Closes the owner's waiting dialog (id 3) and shows a long toast saying the track info could not
 * be obtained; it changes no other state.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239648_UnableToGetInfoRunnable implements java.lang.Runnable {
    final Audio239648 owner;

    Audio239648_UnableToGetInfoRunnable(Audio239648 screen)
    {
        owner = screen;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
