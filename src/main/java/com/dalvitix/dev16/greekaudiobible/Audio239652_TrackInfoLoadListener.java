/*
 * Passes the result of a metadata task back to the owner: on success the item and metadata go to
 * showTrackInfo, and on an invalid page or connection error the URL is saved in
 * lastInvalidInfoUrl.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239652_TrackInfoLoadListener implements MetadataTask.LoadListener {
    final Audio239652 owner;
    final AudioItem item;

    Audio239652_TrackInfoLoadListener(Audio239652 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Any other error code is ignored and leaves the owner unchanged.
        if(errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
            this.owner.lastInvalidInfoUrl = url;
        }

    }
}
