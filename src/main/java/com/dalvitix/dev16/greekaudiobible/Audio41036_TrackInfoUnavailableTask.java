/*
 * Runnable that closes the activity's dialog with id 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.dalvitix.dev16.greekaudiobible;

import android.widget.Toast;

final class Audio41036_TrackInfoUnavailableTask
    implements Runnable
{

	final Audio41036 activity;

	Audio41036_TrackInfoUnavailableTask(Audio41036 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
