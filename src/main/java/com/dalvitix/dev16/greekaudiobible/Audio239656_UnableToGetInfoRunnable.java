/*
 * Removes dialog 3 on the activity and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239656_UnableToGetInfoRunnable implements Runnable {
    Audio239656_UnableToGetInfoRunnable(Audio239656 parent) {
        this.activity = parent;
    }

    final Audio239656 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
