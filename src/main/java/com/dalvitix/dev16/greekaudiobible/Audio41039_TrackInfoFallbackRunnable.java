/*
 * Shows a track info view on the owner built only from the AudioItem: when run, it removes dialog
 * 3, clears the pending task and request, takes the title and description from the item, blanks
 * artist, album, year and stream text, resets the scroll to 0, shows dialog 2 and logs the action.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41039_TrackInfoFallbackRunnable implements Runnable {
    final Audio41039 owner;
    final AudioItem item;

    Audio41039_TrackInfoFallbackRunnable(Audio41039 inOwner, AudioItem inAudioItem) {
        owner = inOwner;
        item = inAudioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
