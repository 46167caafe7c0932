package com.dalvitix.dev16.greekaudiobible;

/**
 * Passes stream info from a download to the activity's track info display.
 */
final class Audio41036_ShowTrackInfoDownloadListener
    implements MetadataTask.LoadListener
{

	final AudioItem item;
	final Audio41036 activity;

	/**
	 * Each listener serves one request and keeps the activity and the item it asked about.
	 */
	Audio41036_ShowTrackInfoDownloadListener(Audio41036 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		// Success goes straight to the activity with the item this listener was created for;
		// nothing is stored here.
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these two failure codes keep the returned text in lastInvalidPageHtml; other failures
		// are ignored.
		if(code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION)
			activity.lastInvalidPageHtml = url;
	}
}
