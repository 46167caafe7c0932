/*
 * Receives a MetadataTask result and hands it, with item, to the Audio41041 activity's
 * loadTrackInfo.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41041_TrackInfoLoadListener implements MetadataTask.LoadListener {
    @Override
    public final void onLoaded(ShoutcastInfo metadata) {
        outer.loadTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Invalid-page and connection errors keep their text in lastInvalidHtml; any other error
        // code is dropped.
        if (errorCode == MetadataTask.ERROR_INVALID_PAGE || errorCode == MetadataTask.ERROR_CONNECTION) {
            outer.lastInvalidHtml = html;
        }
    }

    // constructors
    final Audio41041 outer;
    final AudioItem item;
    Audio41041_TrackInfoLoadListener(Audio41041 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
