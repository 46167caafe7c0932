package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Removes the pending dialog and shows a long {@link Toast} saying that the track info could not
 * be retrieved.
 */
final class Audio239665_TrackInfoErrorRunnable implements Runnable {
    final Audio239665 audio;

    Audio239665_TrackInfoErrorRunnable(Audio239665 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only the pending dialog is removed; no track info fields are changed.
        audio.removeDialog(Audio239665.DIALOG_GETTING_TRACK_INFO);
        // LENGTH_LONG keeps the message up for the longer of the two standard toast durations.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
