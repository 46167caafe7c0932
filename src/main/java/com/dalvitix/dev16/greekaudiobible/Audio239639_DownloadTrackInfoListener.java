/*
 * Passes downloaded metadata for one item to the screen's showTrackInfo, and records the failed
 * source in lastInvalidPage only for invalid-page or connection errors.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239639_DownloadTrackInfoListener implements MetadataTask.LoadListener {
	Audio239639_DownloadTrackInfoListener(final Audio239639 screen, final AudioItem item) {
		outer = screen;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String source, int errorCode) {
		if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
			outer.lastInvalidPage = source;
		}
	}
	final Audio239639 outer;
	final AudioItem item;
}
