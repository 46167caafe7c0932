/*
 * Receives MetadataTask results for one AudioItem: a successful load goes with that item to the
 * owner's showTrackInfo, and an error only stores the returned HTML on the owner for the two codes
 * checked in onError, leaving dialogs and pending state untouched.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41039_TrackInfoLoadListener implements MetadataTask.LoadListener {
    final Audio41039 owner;
    final AudioItem item;

    Audio41039_TrackInfoLoadListener(Audio41039 inOwner, AudioItem inAudioItem) {
        owner = inOwner;
        item = inAudioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int err) {
        // Only error codes -3 and -1 keep the HTML as lastInvalidPageHtml; any other code is ignored.
        if (err == MetadataTask.ERROR_INVALID_PAGE
         || err == MetadataTask.ERROR_CONNECTION
        ) {
            owner.lastInvalidPageHtml = html;
        }
    }
}
