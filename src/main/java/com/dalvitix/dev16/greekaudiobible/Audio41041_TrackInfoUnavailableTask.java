/*
 * Removes dialog 3 from the Audio41041 activity and shows the unable_to_get_track_info string as a
 * long toast when a track-info lookup fails.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41041_TrackInfoUnavailableTask implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    // constructors
    final Audio41041 outer;
    Audio41041_TrackInfoUnavailableTask(Audio41041 outer) {
        this.outer = outer;
    }
}
