package com.dalvitix.dev16.greekaudiobible;

final class TrackInfoErrorTask implements Runnable {
    final Audio41026 owner;
    final AudioItem item;

    TrackInfoErrorTask(Audio41026 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the metadata path, but all metadata fields are blank since none could be
        // read.
        owner.removeDialog(3);
        Audio41026.access$4500(this.owner);
        Audio41026.access$4700(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio41026.access$4300(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The label marks this event as the AssetFileDescriptor error path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
