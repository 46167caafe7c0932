package com.dalvitix.dev16.greekaudiobible;

final class Audio41014$18 implements Runnable {
	
	final Audio41014 activity;
	final AudioItem item;

	Audio41014$18(Audio41014 audio41014, AudioItem audioitem) {
		activity = audio41014;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Used when the metadata cannot be read, so the dialog shows only the title and
		// description the track item already has.
		activity.removeDialog(3);
		Audio41014.access$4500(activity);
		{
			Audio41014.access$4700(activity);
			activity.infoTitle = item.title;
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
			activity.infoShoutcast = "";
			activity.infoDescription = item.description;

			Audio41014.access$4300(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.trackEvent("Audio",
					"Show Track Info",
					"Error (AssetFileDescriptor)");
		}
	}
}
