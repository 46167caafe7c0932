/*
 * Receives the result of a metadata load for one item: on success the item and metadata go to the
 * activity's showTrackInfo, an invalid-page or connection error records the URL in lastBad7Html,
 * and other errors are ignored.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239631_TrackLoadListener implements MetadataTask.LoadListener {
	
	final Audio239631 audio;
	final AudioItem item;
	
	Audio239631_TrackLoadListener(Audio239631 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String url, int code) {
		if (code == MetadataTask.ERROR_INVALID_PAGE ||
				code == MetadataTask.ERROR_CONNECTION) {
			audio.lastBad7Html = url;
		}
	}
}
