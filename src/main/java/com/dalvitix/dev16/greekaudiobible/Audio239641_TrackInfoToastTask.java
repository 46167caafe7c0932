/*
 * Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string resource.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239641_TrackInfoToastTask implements Runnable {

    final Audio239641 owner;

    Audio239641_TrackInfoToastTask(Audio239641 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
