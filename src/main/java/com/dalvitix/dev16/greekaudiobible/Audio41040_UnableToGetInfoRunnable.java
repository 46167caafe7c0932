/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast when track info
 * cannot be fetched.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41040_UnableToGetInfoRunnable implements Runnable {
    final Audio41040 outer;

    Audio41040_UnableToGetInfoRunnable(final Audio41040 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
