package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows track info with only the item's own title and description when metadata could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final AudioItem item;
	final Audio239664 audio;
	
	TrackInfoErrorRunnable(Audio239664 audio_239664, AudioItem item) {
		audio = audio_239664;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio239664.resetTrackInfo(audio);
		// Here the dialog is prepared before the fields are set, the opposite order to
		// TrackInfoMetadataListener.
		Audio239664.prepareTrackInfoDialog(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio239664.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio","Show Track Info", "Error (AssetFileDescriptor)");
	}
}
