/*
 * Forwards loaded Shoutcast metadata to the owner's showTrackInfo with the stored item; on an
 * invalid-page or connection error it records the failing URL in the owner's lastBadHtml, and it
 * ignores any other error code.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239641_TrackInfoLoadListener implements MetadataTask.LoadListener {

    final Audio239641 owner;
    final AudioItem item;

    Audio239641_TrackInfoLoadListener(Audio239641 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch(errorCode) {
            // Both error codes share the same handling through the fall-through.
            case MetadataTask.ERROR_INVALID_PAGE: {
                // FALL-THROUGH
            }
            case MetadataTask.ERROR_CONNECTION: {
                owner.lastBadHtml = url;
                break;
            }
        }
    }
}
