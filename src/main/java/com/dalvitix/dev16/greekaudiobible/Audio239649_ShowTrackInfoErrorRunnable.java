/*
 * A Runnable that removes dialog 3 from the given activity and shows a long toast saying track
 * info could not be obtained.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239649_ShowTrackInfoErrorRunnable implements java.lang.Runnable {
    final Audio239649 activity;

    Audio239649_ShowTrackInfoErrorRunnable(Audio239649 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
