/*
 * Relays a MetadataTask outcome for one AudioItem to the owning Audio239651. A successful load
 * hands the item and its ShoutcastInfo to showTrackInfo, while certain error codes store their
 * message on the owner.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239651_DownloadTrackInfoListener implements MetadataTask.LoadListener {
    final Audio239651 owner;
    final AudioItem item;

    Audio239651_DownloadTrackInfoListener(Audio239651 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        this.owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only invalid-page and connection errors keep the message; any other code is dropped, so
        // the owner's previous lastInvalidPageHtml stays as it was.
        if (errorCode == MetadataTask.ERROR_INVALID_PAGE ||
            errorCode == MetadataTask.ERROR_CONNECTION
        ) {
            this.owner.lastInvalidPageHtml = message;
        }
    }
}
