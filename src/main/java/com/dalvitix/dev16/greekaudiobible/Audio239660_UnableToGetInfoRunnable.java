/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved, without
 * touching the track-info fields or opening dialog 2.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239660_UnableToGetInfoRunnable
implements Runnable
{
    final Audio239660 audio;

    Audio239660_UnableToGetInfoRunnable(Audio239660 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
