package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

/**
 * Used when there is no item to look up. No track-info field is changed.
 */
final class Audio41035_TrackInfoToastRunnable implements Runnable {
    final Audio41035 owner;

    Audio41035_TrackInfoToastRunnable(Audio41035 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first so that it does not stay open behind the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
