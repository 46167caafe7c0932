package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback that shows the info dialog with only the item's title and description and clears the
 * other fields.
 */
final class TrackFallbackRunnable implements Runnable {
	final Audio41032 audio;
	final AudioItem item;
	TrackFallbackRunnable(Audio41032 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	public final void run() {
		audio.removeDialog(3);
		audio.setFlipperInfo();
		// Unlike the metadata path, the view is set before fields are filled; setTrackInfoText
		// still runs before showingTrackInfo is set.
		audio.setNowView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
