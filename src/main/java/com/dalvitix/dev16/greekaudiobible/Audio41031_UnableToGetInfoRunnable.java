/*
 * Runnable that removes one of the activity's dialogs and shows a long toast saying the track info
 * could not be fetched.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41031_UnableToGetInfoRunnable implements Runnable {
    final Audio41031 activity;

    Audio41031_UnableToGetInfoRunnable(Audio41031 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
