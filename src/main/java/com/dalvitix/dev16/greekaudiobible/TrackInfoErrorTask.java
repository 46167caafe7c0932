package com.dalvitix.dev16.greekaudiobible;

final class TrackInfoErrorTask implements Runnable {

    final Audio239641 owner;
    final AudioItem item;

    TrackInfoErrorTask(Audio239641 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        // Mirrors TrackInfoMetadataListener without metadata, so dialog 2 still opens showing only
        // the title and description.
        owner.removeDialog(3);

        // Stop any icon animations
        owner.removeIconAnimators();

        owner.removeProgressIndicators();

        // Show the track title
        owner.trackInfoTitle = item.c;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.d;

        // Run any pending CL commands
        owner.runClCommands();

        owner.getRepeatMode = true;

        owner.showDialog(2);

        // The event label tells this failure apart from the successful MediaMetadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
