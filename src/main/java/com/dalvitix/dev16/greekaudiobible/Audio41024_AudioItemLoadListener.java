/*
 * Receives the outcome of a metadata fetch for one audio item. A successful result goes to the
 * owner's showTrackInfo together with that item; for the two listed error codes, the failing path
 * is recorded on the owner.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41024_AudioItemLoadListener implements MetadataTask.LoadListener {
    final Audio41024 owner;
    final AudioItem item;

    Audio41024_AudioItemLoadListener(Audio41024 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String filePath, int whatCode) {
        // Remember the file whose metadata could not be read for these error codes.
        if (whatCode == MetadataTask.ERROR_INVALID_PAGE || whatCode == MetadataTask.ERROR_CONNECTION) {
            this.owner.lastInvalidPageHtml = filePath;
        }
    }
}
