/*
 * Runnable that removes dialog 3 from the given Audio41028 activity and shows a long toast saying
 * the track info could not be obtained.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41028_MissingTrackInfoRunnable implements Runnable {
    final Audio41028 audio;

    Audio41028_MissingTrackInfoRunnable(Audio41028 audio) {
        this.audio = audio;
    }

    @Override
    final public void run() {
        audio.removeDialog(3);
        android.widget.Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
