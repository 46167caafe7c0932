/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched; no
 * activity fields are touched.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41019_UnableToGetInfoRunnable implements Runnable {
    final Audio41019 activity;

    Audio41019_UnableToGetInfoRunnable(Audio41019 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
