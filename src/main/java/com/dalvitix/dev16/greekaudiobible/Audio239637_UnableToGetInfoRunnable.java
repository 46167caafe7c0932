/*
 * Closes the waiting dialog (id 3) and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239637_UnableToGetInfoRunnable implements Runnable {
	final Audio239637 audio;

	Audio239637_UnableToGetInfoRunnable(Audio239637 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(this.audio, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
