package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio239638_UnableToGetInfoRunnable implements Runnable {

    Audio239638_UnableToGetInfoRunnable(final Audio239638 audio239638) {
        this.outer = audio239638;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio239638 outer;

}
