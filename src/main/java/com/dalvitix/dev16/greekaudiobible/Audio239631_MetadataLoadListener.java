/*
 * Callback that fills the Audio239631 track-info fields once metadata for an item has loaded, then
 * removes dialog 3, shows dialog 2 and logs the view. Title and description always come from the
 * item itself.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239631_MetadataLoadListener implements MetadataListener {
	
	final Audio239631 audio;
	final AudioItem item;
	
	Audio239631_MetadataLoadListener(Audio239631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata loadedTm) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are blanked so values from an earlier track are
		// not shown.
		if (loadedTm != null) {
			audio.trackInfoArtist = loadedTm.artist;
			audio.trackInfoAlbum = loadedTm.album;
			audio.trackInfoYear = loadedTm.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
		Analytics.logAction("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
