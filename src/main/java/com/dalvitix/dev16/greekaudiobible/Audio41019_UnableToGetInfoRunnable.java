package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio41019_UnableToGetInfoRunnable implements Runnable {
    final Audio41019 this$0;

    Audio41019_UnableToGetInfoRunnable(Audio41019 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
