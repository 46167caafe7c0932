package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239648_UnableToGetInfoRunnable implements java.lang.Runnable {
    final Audio239648 owner;

    Audio239648_UnableToGetInfoRunnable(Audio239648 parentObj)
    {
        owner = parentObj;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The 1 is the duration argument, equal to Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
