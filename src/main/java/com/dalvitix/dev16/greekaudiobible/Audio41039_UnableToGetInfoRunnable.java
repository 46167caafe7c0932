/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41039_UnableToGetInfoRunnable implements Runnable {
    final Audio41039 owner;

    Audio41039_UnableToGetInfoRunnable(Audio41039 inOwner) {
        owner = inOwner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
