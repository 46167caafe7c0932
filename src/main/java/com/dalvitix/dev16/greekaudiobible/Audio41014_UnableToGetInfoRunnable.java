/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got, without opening
 * an info dialog.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41014_UnableToGetInfoRunnable implements Runnable {
	
	final Audio41014 activity;

	Audio41014_UnableToGetInfoRunnable(Audio41014 screen) {
		activity = screen;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
