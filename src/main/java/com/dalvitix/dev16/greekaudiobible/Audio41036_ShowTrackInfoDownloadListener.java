package com.dalvitix.dev16.greekaudiobible;

/**
 * Passes stream info from a download to the activity's track info display.
 */
final class Audio41036_ShowTrackInfoDownloadListener
    implements MetadataTask.LoadListener
{

	final AudioItem item;
	final Audio41036 activity;

	Audio41036_ShowTrackInfoDownloadListener(Audio41036 audio41036, AudioItem audioitem)
	{
		activity = audio41036;
		item = audioitem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo icyinfo)
	{
		activity.showTrackInfo(item, icyinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only these two failure codes keep the returned text in lastInvalidPageHtml; other failures
		// are ignored.
		if(i == -3 || i == -1)
			activity.lastInvalidPageHtml = s;
	}
}
