/*
 * Removes dialog 3 and shows a long toast saying track info could not be got, with the owner as
 * the toast's context.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239630_UnableToGetInfoRunnable implements Runnable {
    final Audio239630 owner;
    Audio239630_UnableToGetInfoRunnable(Audio239630 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
