/*
 * Removes dialog 3 on the owning Audio239651 and shows a long toast saying the track info could
 * not be fetched; it changes no other owner state.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239651_UnableToGetInfoRunnable implements Runnable {
    final Audio239651 owner;

    Audio239651_UnableToGetInfoRunnable(Audio239651 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
