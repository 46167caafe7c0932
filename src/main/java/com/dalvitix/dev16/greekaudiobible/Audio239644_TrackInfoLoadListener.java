/*
 * Listener for one item's metadata task: a loaded result goes to the owner's showTrackInfo
 * together with the item, while an error only records the URL.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239644_TrackInfoLoadListener implements MetadataTask.LoadListener {
    final Audio239644 owner;
    final AudioItem item;

    Audio239644_TrackInfoLoadListener(Audio239644 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String audioUrl, int errorCode) {
        // Any other error code leaves the owner unchanged.
        if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
            owner.lastInvalidPageHtml = audioUrl;
        }
    }
}
