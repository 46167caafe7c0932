package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Ends a track-info request that cannot be served. The progress dialog 3 is removed before the
 * toast.
 */
final class Audio41029_UnableToGetInfoRunnable implements Runnable
{
    final Audio41029 outer;

    Audio41029_UnableToGetInfoRunnable(Audio41029 outer)
    {
    	super();
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A long toast tells the user the track info could not be had.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
