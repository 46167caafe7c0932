/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string. The owner is passed as the Context argument of Toast.makeText.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41026_TrackInfoFailureRunnable implements Runnable {
    final Audio41026 owner;

    Audio41026_TrackInfoFailureRunnable(Audio41026 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
