package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239632_UnableToGetInfoRunnable implements Runnable {
    final Audio239632 this$0;

    Audio239632_UnableToGetInfoRunnable(final Audio239632 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
