package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239657_UnableToGetInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed, and no track info dialog is
        // shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio239657_UnableToGetInfoRunnable(Audio239657 activity)
    {
        this.activity = activity;
    }

    final Audio239657 activity;
}
