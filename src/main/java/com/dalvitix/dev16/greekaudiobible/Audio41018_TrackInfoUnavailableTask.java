/*
 * Closes the owner's track-info loading dialog, then shows a long toast saying the track info
 * could not be obtained. No other owner state changes.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41018_TrackInfoUnavailableTask implements Runnable {
    final Audio41018 owner;

    Audio41018_TrackInfoUnavailableTask(Audio41018 ownerParam) {
        owner = ownerParam;
    }

    @Override
    final public void run() {
        // dismiss the "loading" dialog
        owner.removeDialog(Audio41018.DIALOG_TRACK_INFO_LOADING);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
