/*
 * Turns the result of a track metadata load into the track-info dialog. It closes the waiting
 * dialog (id 3) and clears the activity's pending task and request. It then copies the item's
 * title and description, plus the loaded artist, album and year, into the activity's fields and
 * opens dialog 2.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239637_MetadataTrackInfoListener implements MetadataListener
{
	final AudioItem item;
	
	Audio239637_MetadataTrackInfoListener(Audio239637 audio, AudioItem item)
	{
		this.audio = audio; this.item = item;
	}
	
	final Audio239637 audio;

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = this.item.title;
		// With null metadata the fields are set to empty strings rather than left as they were.
		if (trackMetadata != null)
		{
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackInfo = null;
		audio.showDialog(2);
		Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
	}
}
