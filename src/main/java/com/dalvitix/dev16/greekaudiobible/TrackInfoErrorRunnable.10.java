package com.dalvitix.dev16.greekaudiobible;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio41035 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio41035 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This runnable follows the same steps as the metadata path, but every metadata field is
        // left empty. Here the dialog is prepared before the fields are filled.
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
