package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback that shows the info dialog with only the item's title and description and clears the
 * other fields.
 */
final class Audio41032_TrackFallbackRunnable implements Runnable {
	final Audio41032 audio;
	final AudioItem item;
	Audio41032_TrackFallbackRunnable(Audio41032 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	public final void run() {
		audio.removeDialog(3);
		// The task is dropped first, so the fetch no longer counts as running.
		audio.trackInfoTask = null;
		// Unlike the metadata path, the pending request is cleared before fields are filled; the
		// scroll position is still reset before showingTrackInfo is set.
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Scroll is reset so the dialog opens at the top rather than at the last track's position.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
