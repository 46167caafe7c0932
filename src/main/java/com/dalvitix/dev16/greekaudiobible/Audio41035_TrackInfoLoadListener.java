/*
 * Passes a MetadataTask result for one item to its owner: success shows the track info, an
 * invalid-page or connection error stores the page HTML in owner.lastHtml, and other error codes
 * are ignored.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41035_TrackInfoLoadListener implements MetadataTask.LoadListener {
    final Audio41035 owner;
    final AudioItem item;

    Audio41035_TrackInfoLoadListener(Audio41035 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String pageHtml, int code) {
        if (code == MetadataTask.ERROR_INVALID_PAGE || code == MetadataTask.ERROR_CONNECTION) {
            owner.lastHtml = pageHtml;
        }
    }
}
