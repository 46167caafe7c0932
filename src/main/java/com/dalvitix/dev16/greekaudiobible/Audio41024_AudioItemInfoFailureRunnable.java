package com.dalvitix.dev16.greekaudiobible;

final class Audio41024_AudioItemInfoFailureRunnable implements Runnable {
    final Audio41024 owner;
    final AudioItem item;

    Audio41024_AudioItemInfoFailureRunnable(Audio41024 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a metadata lookup that returns null, but logged under a separate
        // analytics label.
        this.owner.removeDialog(3);
        Audio41024.access$4500(this.owner);
        // Called before the fields are set, unlike the metadata path, where it runs after
        // trackInfoReady.
        Audio41024.access$4700(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio41024.access$4300(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
