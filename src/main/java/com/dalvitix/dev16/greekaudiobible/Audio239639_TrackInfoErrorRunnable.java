package com.dalvitix.dev16.greekaudiobible;

/**
 * Runs when reading the item's file fails: it clears dialog 3 and the pending task, fills the
 * track-info fields with only the item's title and description, opens dialog 2 and logs that error
 * path.
 */
final class Audio239639_TrackInfoErrorRunnable implements Runnable {
	Audio239639_TrackInfoErrorRunnable(final Audio239639 screen, final AudioItem item) {
		outer = screen;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logAction("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
	final Audio239639 outer;
	final AudioItem item;
}
