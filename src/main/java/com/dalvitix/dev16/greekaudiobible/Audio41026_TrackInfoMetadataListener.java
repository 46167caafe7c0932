/*
 * Fills the owner's track-info fields from loaded metadata and shows dialog 2 in place of dialog
 * 3. Title and description always come from the item. Artist, album and year come from the
 * metadata, and the shoutcast field is always set to empty.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41026_TrackInfoMetadataListener implements MetadataListener {
    final Audio41026 owner;
    final AudioItem item;

    Audio41026_TrackInfoMetadataListener(Audio41026 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        
        // Null metadata still opens the dialog, with empty strings for artist, album and year.
        if (metadata != null) {
	        owner.trackInfoArtist = metadata.artist;
	        owner.trackInfoAlbum = metadata.album;
	        owner.trackInfoYear = metadata.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
        Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
    }
}
