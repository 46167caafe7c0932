/*
 * Turns loaded media metadata for one AudioItem into the owner's track-info fields and swaps
 * dialog 3 for dialog 2. Title and description always come from the item, the stream text is
 * always blank, and the pending task and request are cleared before the dialog is shown.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41039_TrackMetadataListener implements MetadataListener {
    final Audio41039 owner;
    final AudioItem item;

    Audio41039_TrackMetadataListener(Audio41039 inOwner, AudioItem inAudioItem) {
        owner = inOwner;
        item = inAudioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
