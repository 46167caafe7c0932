/*
 * Callback for one item's metadata download. A successful result goes, together with the item, to
 * the owner's showTrackInfo. An invalid page or a connection error records the failing page in the
 * owner's lastInvalidPage.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41026_TrackInfoDownloadListener implements MetadataTask.LoadListener {
    final Audio41026 owner;
    final AudioItem item;

    Audio41026_TrackInfoDownloadListener(Audio41026 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String page, int errorCode) {
        // Any other error code leaves lastInvalidPage unchanged.
        if ((errorCode == MetadataTask.ERROR_INVALID_PAGE) || (errorCode == MetadataTask.ERROR_CONNECTION)) {
            owner.lastInvalidPage = page;
        }
    }
}
