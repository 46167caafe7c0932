/*
 * Closes dialog 3 on Audio41037 and shows a long toast saying track info is unavailable, leaving
 * all track-info fields unchanged.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41037_UnableToGetInfoRunnable implements java.lang.Runnable {
    final Audio41037 audio;

    Audio41037_UnableToGetInfoRunnable(Audio41037 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
