/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, without
 * opening the info dialog.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239626_UnableToGetInfoRunnable implements Runnable {
    final Audio239626 activity;

    Audio239626_UnableToGetInfoRunnable(Audio239626 audio239626) {
        this.activity = audio239626;
    }

    @Override
    public final void run() {
        // The activity serves as the Context for the toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
