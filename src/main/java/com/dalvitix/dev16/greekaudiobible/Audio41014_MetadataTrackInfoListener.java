package com.dalvitix.dev16.greekaudiobible;

// Shows the track info dialog once the track's metadata is available.
final class Audio41014$17 implements MetadataListener {
	
	final Audio41014 activity;
	final AudioItem item;

	Audio41014$17(Audio41014 audio41014, AudioItem audioitem) {
		activity = audio41014;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata1) {

		// A null result still shows the dialog, with empty artist, album and year.
		boolean emptyResult = (trackmetadata1 == null);
		// Dialog 3 is removed before dialog 2 is shown, so both never appear together.
		activity.removeDialog(3);
		Audio41014.access$4500(activity);
		{
			activity.infoTitle = item.title;
			if (emptyResult) {
				activity.infoArtist = "";
				activity.infoAlbum = "";
				activity.infoYear = "";
	        } else {
				activity.infoArtist = trackmetadata1.artist;
				activity.infoAlbum = trackmetadata1.album;
				activity.infoYear = trackmetadata1.year;
	        }
			// This field is always cleared; it is never filled from the metadata.
			activity.infoShoutcast = "";
			activity.infoDescription = item.description;

			Audio41014.access$4300(activity);
			activity.showingTrackInfo = true;
			Audio41014.access$4700(activity);
			activity.showDialog(2);
			Analytics.trackEvent("Audio",
					"Show Track Info",
					"MediaMetadata");
		}
	}
}
