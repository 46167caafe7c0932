/*
 * Handles a finished metadata load for one audio item: it closes dialog 3, drops the pending task,
 * copies the item's title and description plus any artist, album and year into the activity, then
 * opens dialog 2 and logs the action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41036_ShowTrackInfoMetadataListener
    implements MetadataListener
{

	final AudioItem item;
	final Audio41036 activity;

	Audio41036_ShowTrackInfoMetadataListener(Audio41036 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if(metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Starts the new dialog scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfo = null;
		activity.showDialog(2);
		Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
	}
}
