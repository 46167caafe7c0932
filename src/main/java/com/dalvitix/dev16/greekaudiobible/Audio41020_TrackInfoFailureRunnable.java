/*
 * Closes the track-info loading dialog and shows a long toast saying track info could not be
 * fetched; unlike the error fallback, no info dialog opens.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41020_TrackInfoFailureRunnable implements Runnable {

    final Audio41020 owner;

    Audio41020_TrackInfoFailureRunnable(final Audio41020 owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.removeDialog(Audio41020.DIALOG_TRACK_INFO_LOADING); // progress dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
