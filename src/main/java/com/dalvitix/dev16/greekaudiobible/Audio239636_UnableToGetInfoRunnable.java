/*
 * Removes dialog 3 from the Audio239636 activity and shows the unable_to_get_track_info message as
 * a long toast.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239636_UnableToGetInfoRunnable implements Runnable {

    final Audio239636 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio239636_UnableToGetInfoRunnable(Audio239636 audio) {
        super();
        this.audio = audio;
    }
}
