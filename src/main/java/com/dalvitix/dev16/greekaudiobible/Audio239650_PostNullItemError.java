/*
 * Closes the activity's waiting dialog (id 3) and shows a long toast that the track info is
 * unavailable; task and pending item are left as they are.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239650_PostNullItemError implements Runnable {

    final Audio239650 activity;

    Audio239650_PostNullItemError(final Audio239650 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
