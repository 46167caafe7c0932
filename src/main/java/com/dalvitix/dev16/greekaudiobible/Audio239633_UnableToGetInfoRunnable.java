package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Failure path: no track info field is set and dialog 2 is not opened.
 */
final class Audio239633_UnableToGetInfoRunnable implements Runnable {
    final Audio239633 activity;

    Audio239633_UnableToGetInfoRunnable(Audio239633 audio239633) {
        this.activity = audio239633;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The progress dialog is removed first so it does not stay behind the message.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
