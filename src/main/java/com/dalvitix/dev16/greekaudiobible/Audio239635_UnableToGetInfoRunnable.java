/*
 * When track info cannot be fetched, removes one of the activity's dialogs and shows a long toast
 * with the unable-to-get-track-info message.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239635_UnableToGetInfoRunnable
        implements Runnable {
    final Audio239635 activity;

    Audio239635_UnableToGetInfoRunnable(Audio239635 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
