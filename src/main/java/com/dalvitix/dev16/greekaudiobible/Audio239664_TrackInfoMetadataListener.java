/*
 * Once track metadata arrives, closes dialog 3 and fills audio's track-info fields from the item
 * and the metadata. It clears the pending request, opens dialog 2 and logs the action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239664_TrackInfoMetadataListener implements MetadataListener {
	final Audio239664 audio;
	final AudioItem item;
	Audio239664_TrackInfoMetadataListener(Audio239664 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	@Override public final void onMetadataLoaded(final TrackMetadata metadata) {
		audio.removeDialog(3);
		
		// The finished task is dropped first; every field below is then set afresh.
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with artist, album and year set to empty strings.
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
		Analytics.logAction("Audio","Show Track Info", "MediaMetadata");
	}
}
