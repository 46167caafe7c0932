package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the track info fields once tags have been read. Title and description always come from the
 * playlist item. Only artist, album and year come from the tags.
 */
final class Audio41016_TrackInfoMetadataListener implements MetadataListener {
	final AudioItem item;
	final Audio41016 audio;

	Audio41016_TrackInfoMetadataListener(Audio41016 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata met) {
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
		audio.removeDialog(Audio41016.DIALOG_TRACK_INFO_LOADING);
		
		audio.trackInfoTask = null;
		
		audio.trackInfoTitle = item.title;
		
		if (met != null) {
			audio.trackInfoArtist = met.artist;
			audio.trackInfoAlbum = met.album;
			audio.trackInfoYear = met.year;
		} else {
			// Empty strings rather than null clear the previous track's values when there is no
			// metadata.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// Shoutcast stats are never filled on this path, so that section stays blank.
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		
		// Scroll the track info to its top
		audio.trackInfoScrollY = 0;
		
		// Note that we're now showing track info
		audio.showingTrackInfo = true;
		
		// The request is done
		audio.trackInfoItem = null;
		
		// Show the new track info dialog
		audio.showDialog(Audio41016.DIALOG_TRACK_INFO);
		
		Analytics.logAction("Audio",
					"Show Track Info",
					"MediaMetadata");
	}
}
