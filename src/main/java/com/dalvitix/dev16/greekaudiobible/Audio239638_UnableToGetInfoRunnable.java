/*
 * A Runnable that removes the outer Audio239638's dialog 3 and shows a long toast saying the track
 * info could not be had.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239638_UnableToGetInfoRunnable implements Runnable {

    Audio239638_UnableToGetInfoRunnable(final Audio239638 audio239638) {
        this.outer = audio239638;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio239638 outer;

}
