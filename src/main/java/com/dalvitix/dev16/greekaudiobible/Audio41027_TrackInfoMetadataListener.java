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
		// Dismisses dialog 3 before dialog 2 is shown, so the two are not on screen together.
		audio.removeDialog(3);
		audio.clearTrackInfoFields();
		// Update the track info fields
		audio.trackInfoTitle = item.title;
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
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoState();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
