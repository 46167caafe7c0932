package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239657_UnableToGetInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed, and no track info dialog is
        // shown.
        Toast.makeText(this0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio239657_UnableToGetInfoRunnable(Audio239657 audio239657)
    {
        this0 = audio239657;
    }

    final Audio239657 this0;
}
