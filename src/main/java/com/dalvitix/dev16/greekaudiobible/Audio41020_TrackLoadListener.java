/*
 * Receives the result of a metadata load for one item; on success it passes the metadata and that
 * item to the owner's showTrackInfo.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41020_TrackLoadListener implements MetadataTask.LoadListener {

    final Audio41020 owner;
    final AudioItem item;

    Audio41020_TrackLoadListener(final Audio41020 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Only invalid-page and connection errors store the error message in lastBadInfoUrl; any
        // other code leaves it unchanged.
        if (errorCode == MetadataTask.ERROR_INVALID_PAGE
                || errorCode == MetadataTask.ERROR_CONNECTION)
            owner.lastBadInfoUrl = errorMessage;
    }
}
