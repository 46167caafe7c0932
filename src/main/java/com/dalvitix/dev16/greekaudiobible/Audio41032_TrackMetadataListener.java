/*
 * When metadata for one item arrives, fills the track-info fields of the Audio41032 screen,
 * removes dialog 3, shows dialog 2 and logs the event. Null metadata gives blank artist, album and
 * year. Title and description always come from the item, and the pending item and task are
 * cleared.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41032_TrackMetadataListener implements MetadataListener {
	final Audio41032 audio;
	final AudioItem item;
	Audio41032_TrackMetadataListener(Audio41032 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
		Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
		return;
	}
}
