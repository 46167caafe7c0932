package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows the track info dialog with only the item's title and description when metadata could not
 * be read.
 */
final class Audio41036_ShowTrackInfoErrorTask
    implements Runnable
{

	final AudioItem item;
	final Audio41036 activity;

	Audio41036_ShowTrackInfoErrorTask(Audio41036 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// Here the pending request is cleared before the fields are set, unlike the metadata
		// listener, which clears it after resetting the scroll position.
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast text are blanked so values from an earlier track never
		// show in the dialog.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll offset resets so the dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// This label tells the fallback path apart from the "MediaMetadata" label of the metadata
		// path.
		Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
