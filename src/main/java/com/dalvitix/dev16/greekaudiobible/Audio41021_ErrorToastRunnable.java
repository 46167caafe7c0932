/*
 * Removes dialog 3 from the activity and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41021_ErrorToastRunnable implements Runnable {

    final Audio41021 audio;

    Audio41021_ErrorToastRunnable(Audio41021 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
