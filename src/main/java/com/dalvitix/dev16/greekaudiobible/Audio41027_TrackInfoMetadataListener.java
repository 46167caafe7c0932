/*
 * Fills an Audio41027 activity's track-info fields once a TrackMetadata lookup for one AudioItem
 * finishes, then swaps dialog 3 for dialog 2 and logs the action. The title and description always
 * come from the item, artist, album and year come from the metadata, and the shoutcast text is
 * left blank.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41027_TrackInfoMetadataListener implements MetadataListener {
	// FIELDS
	// ******
	final Audio41027 audio;
	final AudioItem item;

	// CONSTRUCTOR
	// **********
	Audio41027_TrackInfoMetadataListener(Audio41027 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// LISTENER METHODS
	// ****************
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Update the track info fields
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, just with those three fields blank.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackInfo = null;
		audio.showDialog(2);
		Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
	}

}
