/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast, leaving the track-info
 * fields untouched.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio239639_UnableToGetInfoRunnable implements Runnable {
	Audio239639_UnableToGetInfoRunnable(final Audio239639 screen) {
		outer = screen;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	final Audio239639 outer;
}
