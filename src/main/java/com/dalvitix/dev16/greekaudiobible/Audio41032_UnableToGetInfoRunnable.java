/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows a long toast saying the
 * information is unavailable.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41032_UnableToGetInfoRunnable implements Runnable {
	final Audio41032 audio;
	Audio41032_UnableToGetInfoRunnable(Audio41032 audio) {
		this.audio = audio;
	}
	
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
