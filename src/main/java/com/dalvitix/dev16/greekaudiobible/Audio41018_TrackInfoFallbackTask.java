/*
 * Closes the owner's loading dialog, marks the info request finished, and opens the track info
 * dialog. Only the item's own title and description are filled in, and scrolling starts at the
 * top. The analytics label records that the AssetFileDescriptor path failed.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41018_TrackInfoFallbackTask implements Runnable {
    final Audio41018 owner;
    final AudioItem item;

    Audio41018_TrackInfoFallbackTask(Audio41018 ownerParam, AudioItem itemParam) {
        owner = ownerParam;
        item = itemParam;
    }

    @Override
    final public void run() {
        // dismiss the "loading" dialog
        owner.removeDialog(Audio41018.DIALOG_TRACK_INFO_LOADING);

        owner.trackInfoTask = null;
        // The pending item is cleared before the fields are filled here.
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        // Empty strings, not null, mark the artist, album, year and Shoutcast values as missing.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(Audio41018.DIALOG_TRACK_INFO);

        Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
};
