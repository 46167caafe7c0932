package com.dalvitix.dev16.greekaudiobible;

final class MetadataLoadListener implements MetadataListener {
	
	final Audio239631 audio;
	final AudioItem item;
	
	MetadataLoadListener(Audio239631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata loadedTm) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoName = item.name;
		if (loadedTm != null) {
			audio.trackInfoTitle = loadedTm.title;
			audio.trackInfoArtist = loadedTm.artist;
			audio.trackInfoAlbum = loadedTm.album;
		} else {
			audio.trackInfoTitle = "";
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.trackInfoReady = true;
		audio.prepareTrackInfo();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
