package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the track info fields from media metadata and shows the track info dialog.
 */
final class TrackInfoMetadataListener implements MetadataListener {
	final Audio239664 audio;
	final AudioItem item;
	TrackInfoMetadataListener(Audio239664 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	@Override public final void onMetadataLoaded(final TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		
		// Resetting first ensures no field from a previous track is left over.
		Audio239664.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if(metadata !=null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio239664.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		Audio239664.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio","Show Track Info", "MediaMetadata");
	}
}
