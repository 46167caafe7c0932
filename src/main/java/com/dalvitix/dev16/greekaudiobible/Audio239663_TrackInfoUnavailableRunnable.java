/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239663_TrackInfoUnavailableRunnable implements Runnable {
    final Audio239663 activity;
    Audio239663_TrackInfoUnavailableRunnable(Audio239663 act) { activity = act; }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
