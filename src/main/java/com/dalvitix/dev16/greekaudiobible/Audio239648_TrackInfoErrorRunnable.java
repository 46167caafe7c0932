package com.dalvitix.dev16.greekaudiobible;

final class Audio239648_TrackInfoErrorRunnable implements java.lang.Runnable {
    final Audio239648 owner;
    final AudioItem item;

    Audio239648_TrackInfoErrorRunnable(Audio239648 parentObj, AudioItem audioItem)
    {
        owner = parentObj;
        item = audioItem;
    }

    /**
     * This path shows only the item's own title and description, with the metadata fields blanked.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        // Here the buttons are formatted before the content is built, the reverse of the metadata
        // path.
        owner.formatTrackInfoButtons();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.createTrackInfoContent();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
