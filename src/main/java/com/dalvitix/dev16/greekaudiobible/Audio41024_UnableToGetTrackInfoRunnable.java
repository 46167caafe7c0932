/*
 * Covers the case where no track could be looked up: it closes the owner's dialog 3 and shows a
 * long toast saying the track info is unavailable.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41024_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio41024 owner;

    Audio41024_UnableToGetTrackInfoRunnable(Audio41024 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
