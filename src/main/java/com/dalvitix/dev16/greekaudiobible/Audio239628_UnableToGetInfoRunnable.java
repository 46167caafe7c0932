package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Failure path: no track info field changes and dialog 2 never opens. Only a long toast appears.
 */
final class Audio239628_UnableToGetInfoRunnable implements Runnable {
    final Audio239628 outer;

    Audio239628_UnableToGetInfoRunnable(final Audio239628 outer) {
        super();
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is dismissed before the toast is shown, so it does not stay behind it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
