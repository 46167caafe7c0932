package com.dalvitix.dev16.greekaudiobible;

final class Audio239639$17 implements MetadataListener {
	/**
	 * Fills the track info from the item and its metadata, then swaps the progress dialog for the
	 * track info dialog.
	 */
	Audio239639$17(final Audio239639 Audio239639, final AudioItem item) {
		outer = Audio239639;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		outer.removeDialog(3);
		Audio239639.access$4500(outer);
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
		Audio239639.access$4300(outer);
		outer.showingTrackInfo = true;
		Audio239639.access$4700(outer);
		// The flag and fields are set before the dialog is shown so it opens with this track's
		// details.
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	final Audio239639 outer;
	final AudioItem item;
}
