/*
 * Forwards track info results for one AudioItem to the Audio239638 instance it was built with. A
 * successful load goes to showTrackInfo together with that item. An error only records its message
 * on the outer object.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239638_DownloadTrackInfoListener implements MetadataTask.LoadListener {

    Audio239638_DownloadTrackInfoListener(final Audio239638 audio239638, final AudioItem audioItem) {
        this.outer = audio239638;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo loadedInfo) {
        this.outer.showTrackInfo(this.item, loadedInfo);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only invalid-page and connection codes keep the message; other error codes are ignored.
        if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
            this.outer.lastInvalidPageHtml = message;
        }
    }

    final Audio239638 outer;
    final AudioItem item;

}
