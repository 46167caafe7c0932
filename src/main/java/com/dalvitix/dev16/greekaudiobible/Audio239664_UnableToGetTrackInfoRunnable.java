/*
 * Closes dialog 3 and shows a long toast saying the track information could not be retrieved.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239664_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio239664 audio;
	
	Audio239664_UnableToGetTrackInfoRunnable(Audio239664 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
