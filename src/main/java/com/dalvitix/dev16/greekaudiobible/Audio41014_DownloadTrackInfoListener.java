package com.dalvitix.dev16.greekaudiobible;

// Receives the result of a metadata lookup for a track.
final class Audio41014_DownloadTrackInfoListener implements MetadataTask.LoadListener {
	
	/**
	 * Both fields are fixed at construction, so results always reach this activity for this track.
	 */
	final Audio41014 activity;
	final AudioItem item;

	Audio41014_DownloadTrackInfoListener(Audio41014 screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo metadata) {

		// Hands the loaded metadata and the track it belongs to back to the activity.
		activity.loadTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Remember the address whose lookup failed for these error codes.
		if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {

			// Other codes leave lastFailedUrl unchanged, so it keeps the last address that failed
			// for a connection or page reason.
			activity.lastFailedUrl = url;
		}

	}
}
