/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained; no track-info
 * fields on the activity change.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239627_UnableToGetInfoRunnable implements Runnable {
    final Audio239627 activity;

    Audio239627_UnableToGetInfoRunnable(Audio239627 audio239627) {
        this.activity = audio239627;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
