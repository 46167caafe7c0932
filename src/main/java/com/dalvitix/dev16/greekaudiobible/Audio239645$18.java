package com.dalvitix.dev16.greekaudiobible;

/**
 * Fallback when no file descriptor could be obtained: shows only the item's own title and
 * description.
 */
final class Audio239645$18 implements Runnable {

    Audio239645$18(Audio239645 audio239645, AudioItem audioItem) {
        owner = audio239645;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio239645.access$4500(owner);
        Audio239645.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audio239645.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio239645 owner;
    final AudioItem item;
}
