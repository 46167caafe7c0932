package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a long toast instead of showing track info.
 */
final class Audio239647_UnableToGetInfoRunnable implements Runnable {
    final Audio239647 this$0;

Audio239647_UnableToGetInfoRunnable(final Audio239647 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
