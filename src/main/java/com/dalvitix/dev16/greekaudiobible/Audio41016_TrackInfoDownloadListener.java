/*
 * Relays a MetadataTask result for one audio item to the activity it was built with: a successful
 * load goes to showTrackInfo with the item, while an invalid-page or connection error stores the
 * failing url in lastBadInfoUrl. Other error codes are ignored.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41016_TrackInfoDownloadListener implements MetadataTask.LoadListener {
	final AudioItem item;
	final Audio41016 audio;

	Audio41016_TrackInfoDownloadListener(Audio41016 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	// Remember the url that failed for these error codes
	@Override
	public final void onError(String url, int errorCode)
	{
		switch (errorCode) {
			case MetadataTask.ERROR_INVALID_PAGE:
				audio.lastBadInfoUrl = url;
				break;
			case MetadataTask.ERROR_CONNECTION:
				audio.lastBadInfoUrl = url;
				break;
		}
	}
}
