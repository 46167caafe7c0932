/*
 * Runs as a posted task that ends a pending track-info request on the Audio239631 activity. It
 * clears the task and the pending item and removes dialog 3. It fills the info fields from the
 * item's own title and description, leaves the other fields blank and resets the scroll to the
 * top, then shows dialog 2 and logs the error case.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239631_ErrorInfoRunnable implements Runnable {
	
	final Audio239631 audio;
	final AudioItem item;
	
	Audio239631_ErrorInfoRunnable(Audio239631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logAction("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
