package com.dalvitix.dev16.greekaudiobible;

// Receives the result of a metadata lookup for a track.
final class Audio41014_DownloadTrackInfoListener implements MetadataTask.LoadListener {
	
	final Audio41014 activity;
	final AudioItem item;

	Audio41014_DownloadTrackInfoListener(Audio41014 audio41014, AudioItem audioitem) {
		activity = audio41014;
		item = audioitem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo trackmetadata2) {

		// Hands the loaded metadata and the track it belongs to back to the activity.
		activity.loadTrackInfo(item, trackmetadata2);
	}

	@Override
	public final void onError(String s, int i) {
		// Remember the address whose lookup failed for these error codes.
		if (i == MetadataTask.ERROR_INVALID_PAGE || i == MetadataTask.ERROR_CONNECTION) {

			activity.lastFailedUrl = s;
		}

	}
}
