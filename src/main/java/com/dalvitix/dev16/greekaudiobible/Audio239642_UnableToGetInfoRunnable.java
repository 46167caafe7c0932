/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; as a Runnable
 * it can be posted to the UI thread.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239642_UnableToGetInfoRunnable implements Runnable {
    final Audio239642 activity;

    Audio239642_UnableToGetInfoRunnable(Audio239642 activity) {
        this.activity = activity;
    }

    @Override final public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
