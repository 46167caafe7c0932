package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback when track metadata cannot be read: shows only the item's own title and description.
 */
final class Audio239637_TrackInfoErrorRunnable implements Runnable {
	final Audio239637 audio; final AudioItem item;

	Audio239637_TrackInfoErrorRunnable(Audio239637 audio, AudioItem item)
	{
		this.audio = audio; this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// The pending request is cleared before the fields are filled in here, while the metadata
		// listener clears it after.
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = this.item.title;
		// Artist, album, year and Shoutcast are blanked, so only the item's own title and
		// description remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The analytics label marks this as the asset descriptor failure path.
		Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
