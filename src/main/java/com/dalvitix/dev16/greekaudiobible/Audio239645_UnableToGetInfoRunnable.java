/*
 * Ends a pending track-info lookup for its screen by removing the dialog and telling the user,
 * through a string resource, that no info was available.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio239645_UnableToGetInfoRunnable implements Runnable {

    Audio239645_UnableToGetInfoRunnable(Audio239645 screen) {
        owner = screen;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio239645 owner;
}
