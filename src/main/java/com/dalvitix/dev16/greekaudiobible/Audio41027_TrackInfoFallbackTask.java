package com.dalvitix.dev16.greekaudiobible;

/**
 * Runnable that shows the track info dialog with only the item's own title and description, all
 * metadata rows blank. It logs the AssetFileDescriptor error label.
 */
final class Audio41027_TrackInfoFallbackTask implements Runnable {
	// FIELDS
	// ******
	final Audio41027 audio;
	final AudioItem item;

	// CONSTRUCTOR
	// **********
	Audio41027_TrackInfoFallbackTask(Audio41027 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// FALLBACK TASK
	// *************
	@Override
	public final void run() {
		// Same display as the metadata path but with every metadata field blank; here
		// the pending request is cleared before the fields are filled.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		// Update the track info fields
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
