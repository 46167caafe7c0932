/*
 * Bridges a metadata load back to the owning screen: success hands the loaded info and the item to
 * the screen, while an error stores the returned text on the screen for invalid-page or connection
 * errors only.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239648_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239648 owner;
    final AudioItem item;

    Audio239648_DownloadTrackInfoListener(Audio239648 screen, AudioItem audioItem)
    {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned text.
        if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION)
        {
            // Other error codes leave any previously stored text on the screen unchanged.
            owner.lastInvalidPageHtml = html;
        }
    }
}
