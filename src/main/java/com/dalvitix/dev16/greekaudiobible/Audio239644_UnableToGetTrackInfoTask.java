/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239644_UnableToGetTrackInfoTask implements Runnable {
    final Audio239644 owner;

    Audio239644_UnableToGetTrackInfoTask(Audio239644 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
