package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the screen's track-info fields for one item from media metadata and opens dialog 2 after
 * removing dialog 3 and clearing the pending task and item. Title and description always come from
 * the item; with null metadata, artist, album and year are left empty.
 */
final class Audio239639_MetadataTrackInfoListener implements MetadataListener {
	Audio239639_MetadataTrackInfoListener(final Audio239639 screen, final AudioItem item) {
		outer = screen;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;			
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
		Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
	}
	final Audio239639 outer;
	final AudioItem item;
}
