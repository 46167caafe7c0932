/*
 * Runnable that removes the track info loading dialog from the given Audio239659 activity and
 * shows a long toast saying the track info could not be obtained.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239659_TrackInfoToastRunnable implements Runnable {


    final Audio239659 activity;

    Audio239659_TrackInfoToastRunnable(Audio239659 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio239659.DIALOG_TRACK_INFO_LOADING);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
