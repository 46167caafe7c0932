package com.dalvitix.dev16.greekaudiobible;

/**
 * Passes loaded metadata on to the activity and keeps the failed page for the two exit codes it
 * handles.
 */
final class Audio239637_DownloadTrackInfoListener implements MetadataTask.LoadListener {
	/**
	 * Both fields are fixed at construction, so a late callback still reports for the item that
	 * started the load.
	 */
	final Audio239637 audio; final AudioItem item;

	Audio239637_DownloadTrackInfoListener(Audio239637 audio, AudioItem item)
	{
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo meta)
	{
		// The item shown is the one captured here, not whichever item is current when the load
		// finishes.
		audio.showTrackInfo(this.item, meta);
	}

	@Override
	public final void onError(String badPage, int exitCode)
	{
		if (exitCode == MetadataTask.ERROR_INVALID_PAGE || exitCode == MetadataTask.ERROR_CONNECTION) {
			// Only invalid-page and connection exit codes keep the page; any other code is ignored.
			audio.lastInvalidPageHtml = badPage;
		}
	}
}
