package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41013_UnableToGetInfoRunnable implements Runnable {
        final Audio41013 this$0;

        Audio41013_UnableToGetInfoRunnable(Audio41013 audio) {
                this$0 = audio;
        }

        @Override
        public final void run() {
                this$0.removeDialog(3);
                // Dialog 3 closes before the toast; a duration of 1 equals Toast.LENGTH_LONG.
                Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
}
