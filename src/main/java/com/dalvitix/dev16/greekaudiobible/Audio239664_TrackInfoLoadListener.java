/*
 * Passes loaded Shoutcast metadata, together with the item, to audio.showTrackInfo. On an error
 * only invalid-page and connection failures are kept, with their description stored in
 * lastBadHtml; any other error code is ignored.
 */
package com.dalvitix.dev16.greekaudiobible;

//*************************************************************************** 
// TrackInfoLoadListener - Implementation of MetadataTask.LoadListener
//***************************************************************************	
final class Audio239664_TrackInfoLoadListener implements MetadataTask.LoadListener {
	final AudioItem item;
	final Audio239664 audio;
	Audio239664_TrackInfoLoadListener(Audio239664 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override public final void onLoaded(ShoutcastInfo metadata) {
		audio.showTrackInfo(item, metadata);
	}
	@Override public final void onError(String errorDescr, int errorCode) {
		if(errorCode==MetadataTask.ERROR_INVALID_PAGE || errorCode==MetadataTask.ERROR_CONNECTION) {
			audio.lastBadHtml = errorDescr;
		}
	}
}
