package com.dalvitix.dev16.greekaudiobible;

final class Audio41024_AudioItemMetadataListener implements MetadataListener {
    final Audio41024 owner;
    final AudioItem item;

    Audio41024_AudioItemMetadataListener(Audio41024 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Dismiss dialog 3 before opening dialog 2 to show the collected details.
        this.owner.removeDialog(3);
        Audio41024.access$4500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoGenre = metadata.genre;
        } else {
            // With no metadata the fields are blanked so values from an earlier track are not
            // shown.
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoGenre = "";
        }
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio41024.access$4300(this.owner);
        // Set before showDialog so the dialog is built from the fields filled in above.
        this.owner.trackInfoReady = true;
        Audio41024.access$4700(this.owner);
        this.owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
