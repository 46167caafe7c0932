/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239661_UnableToGetInfoRunnable implements Runnable {
    final Audio239661 outer;
    Audio239661_UnableToGetInfoRunnable(Audio239661 outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
