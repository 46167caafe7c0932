package com.dalvitix.dev16.greekaudiobible;

final class ErrorInfoRunnable implements Runnable {
	
	final Audio239631 audio;
	final AudioItem item;
	
	ErrorInfoRunnable(Audio239631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfo();
		audio.trackInfoName = item.name;
		audio.trackInfoTitle = "";
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.trackInfoReady = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
