/*
 * Runnable that, when run, dismisses dialog 3 on the given Audio41027 activity and shows a long
 * toast saying the track info could not be got.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41027_TrackInfoNotFoundToast implements Runnable {
	// FIELDS
	// ******
	final Audio41027 audio;

	// CONSTRUCTOR
	// **********
	Audio41027_TrackInfoNotFoundToast(Audio41027 audio) {
		this.audio = audio;
	}

	// RUNNABLE TASK FOR TOAST
	// *********************** 
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
