/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, without
 * opening the info dialog.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239632_UnableToGetInfoRunnable implements Runnable {
    final Audio239632 activity;

    Audio239632_UnableToGetInfoRunnable(final Audio239632 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
