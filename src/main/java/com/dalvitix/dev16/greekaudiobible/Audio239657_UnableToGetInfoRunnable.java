package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Unlike the error runnable, this leaves trackInfoTask and pendingItem as they are.
 */
final class Audio239657_UnableToGetInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed, and no track info dialog is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio239657_UnableToGetInfoRunnable(Audio239657 activity)
    {
        this.activity = activity;
    }

    final Audio239657 activity;
}
