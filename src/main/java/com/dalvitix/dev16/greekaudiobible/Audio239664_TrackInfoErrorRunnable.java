/*
 * When an item's metadata cannot be read, closes dialog 3 and opens dialog 2 showing only the
 * item's title and description. The other track fields are set to empty strings, the scroll
 * position is reset and the action is logged.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239664_TrackInfoErrorRunnable implements Runnable {
	final AudioItem item;
	final Audio239664 audio;
	
	Audio239664_TrackInfoErrorRunnable(Audio239664 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.trackInfoTask = null;
		// Here the pending request is cleared before the fields are set, the opposite order to
		// Audio239664_TrackInfoMetadataListener.
		audio.pendingTrackInfoItem = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logAction("Audio","Show Track Info", "Error (AssetFileDescriptor)");
	}
}
