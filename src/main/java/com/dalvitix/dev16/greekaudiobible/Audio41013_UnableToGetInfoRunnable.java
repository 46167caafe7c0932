/*
 * Ends a failed track-info lookup in an Audio41013 activity by removing the loading dialog and
 * showing a long toast.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Needs no AudioItem, since the message is a fixed string resource.
 */
final class Audio41013_UnableToGetInfoRunnable implements Runnable {
        final Audio41013 activity;

        Audio41013_UnableToGetInfoRunnable(Audio41013 audio) {
                activity = audio;
        }

        @Override
        public final void run() {
                activity.removeDialog(Audio41013.DIALOG_TRACK_INFO_LOADING);
                // Dialog 3 closes before the toast.
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
