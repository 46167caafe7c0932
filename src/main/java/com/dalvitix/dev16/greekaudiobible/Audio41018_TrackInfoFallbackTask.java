package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows the info dialog with only the title and description when no metadata could be read.
 */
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
        owner.removeDialog(3);

        Audio41018.clearTrackInfo(owner);
        // This runs before the fields are filled, so the views show cleared values until the
        // dialog is prepared.
        Audio41018.updateTrackInfoViews(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio41018.prepareTrackInfoDialog(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
};
