/*
 * Receives the outcome of a MetadataTask for one AudioItem. Loaded metadata is shown by the owning
 * screen, while connection and invalid-page errors record the failing filename in the owner's
 * lastBadHtml.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239645_DownloadTrackInfoListener implements MetadataTask.LoadListener {

    Audio239645_DownloadTrackInfoListener(Audio239645 screen, AudioItem audioItem) {
        owner = screen;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String filename, int errorType) {
        switch(errorType) {
            // Any other error type is ignored.
            default:
                return;

            case MetadataTask.ERROR_CONNECTION:
            case MetadataTask.ERROR_INVALID_PAGE:
                owner.lastBadHtml = filename;
                break;
        }
    }

    final Audio239645 owner;
    final AudioItem item;
}
