/*
 * Receives the outcome of a MetadataTask lookup for one AudioItem on behalf of an Audio41027
 * activity. A successful load hands the item and its ShoutcastInfo to the activity's
 * showTrackInfo. An error changes nothing except, for the two codes tested below, the activity's
 * lastInvalidPageHtml.
 */
package com.dalvitix.dev16.greekaudiobible;

import com.dalvitix.dev16.greekaudiobible.MetadataTask.LoadListener;

final class Audio41027_TrackInfoLoadListener implements LoadListener {
	// FIELDS
	// ******
	final Audio41027 audio;
	final AudioItem item;

	// CONSTRUCTOR
	// **********
	Audio41027_TrackInfoLoadListener(Audio41027 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// LISTENER METHODS
	// ****************
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the response text
		if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
			audio.lastInvalidPageHtml = html;
		}
	}

}
