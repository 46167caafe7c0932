package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

// Runnable Implementation
final class Audio41025_UnableToGetInfoRunnable implements Runnable
{
    final Audio41025 audio;

    // Constructor
    Audio41025_UnableToGetInfoRunnable(Audio41025 screen)
    {
        audio = screen;
    }

    /**
     * Only the waiting dialog and a toast are involved. No track info field or flag changes here.
     */
    @Override
    public final void run()
    {
        // Drops dialog 3 and shows a long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
