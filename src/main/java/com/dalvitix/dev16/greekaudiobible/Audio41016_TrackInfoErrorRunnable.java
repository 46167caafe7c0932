/*
 * When run, removes the activity's track-info loading dialog and shows a long toast saying the
 * track info could not be got.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41016_TrackInfoErrorRunnable implements Runnable {
	final Audio41016 audio;

	Audio41016_TrackInfoErrorRunnable(Audio41016 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio41016.DIALOG_TRACK_INFO_LOADING);
		
		Toast.makeText(
					audio,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG
				).
				show();
	}
}
