package com.dalvitix.dev16.greekaudiobible;

final class TrackLoadListener implements MetadataTask.LoadListener {
	
	final Audio239631 audio;
	final AudioItem item;
	
	TrackLoadListener(Audio239631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata2 metadata) {
		audio.handleTrackMetadata(item, metadata);
	}
	
	@Override
	public final void onLoadError(String filename, int status) {
		if (status == -3 ||
				status == -1) {
			audio.failedTrackFile = filename;
		}
	}
}
