package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41042_UnableToGetInfoRunnable implements Runnable {
    Audio41042_UnableToGetInfoRunnable(Audio41042 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen behind the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio41042 audio;
}
