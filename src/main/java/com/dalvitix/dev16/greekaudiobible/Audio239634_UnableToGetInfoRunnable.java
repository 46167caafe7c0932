/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239634_UnableToGetInfoRunnable implements Runnable {
    final Audio239634 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio239634_UnableToGetInfoRunnable(Audio239634 outer) {
        super();
        this.outer = outer;
    }
}
