/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239652_TrackInfoToastRunnable implements Runnable {
    final Audio239652 owner;

    Audio239652_TrackInfoToastRunnable(Audio239652 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
