package com.dalvitix.dev16.greekaudiobible;

final class Audio239639$18 implements Runnable {
	Audio239639$18(final Audio239639 Audio239639, final AudioItem item) {
		outer = Audio239639;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio239639.access$4500(outer);
		Audio239639.access$4700(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio239639.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// The analytics label records that the info came from the error path.
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
	final Audio239639 outer;
	final AudioItem item;
}
