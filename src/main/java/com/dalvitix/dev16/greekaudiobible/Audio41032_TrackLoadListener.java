/*
 * Receives the outcome of a MetadataTask for one track. A successful load passes the item and its
 * metadata to showTrackInfo. Invalid-page and connection errors keep the error text in
 * lastBadHtml, and other error codes are ignored.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41032_TrackLoadListener implements MetadataTask.LoadListener {
	final Audio41032 audio;
	final AudioItem item;
	Audio41032_TrackLoadListener(Audio41032 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String errorString, int errorCode) {
		if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
			audio.lastBadHtml = errorString;
		}
	}
}
