package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41031_UnableToGetInfoRunnable implements Runnable {
    final Audio41031 this$0;

    Audio41031_UnableToGetInfoRunnable(Audio41031 audio41031) {
        this$0 = audio41031;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of the track-info dialog.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
