/*
 * Runnable that removes dialog 3 from an Audio41030 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41030_UnableToGetInfoRunnable implements Runnable {
    final Audio41030 activity;

    Audio41030_UnableToGetInfoRunnable(final Audio41030 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
