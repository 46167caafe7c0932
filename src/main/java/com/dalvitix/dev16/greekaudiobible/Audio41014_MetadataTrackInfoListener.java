/*
 * Takes a track metadata result and copies the track's title and description, plus the metadata's
 * artist, album and year, into the activity's info fields. It then closes dialog 3, opens dialog 2
 * and logs the view.
 */
package com.dalvitix.dev16.greekaudiobible;

// Shows the track info dialog once the track's metadata is available.
final class Audio41014_MetadataTrackInfoListener implements MetadataListener {
	
	final Audio41014 activity;
	final AudioItem item;

	Audio41014_MetadataTrackInfoListener(Audio41014 screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {

		// A null result still opens the dialog, with artist, album and year set to empty strings.
		boolean emptyResult = (metadata == null);
		activity.removeDialog(3);
		activity.infoTask = null;
		{
			activity.infoTitle = item.title;
			if (emptyResult) {
				activity.infoArtist = "";
				activity.infoAlbum = "";
				activity.infoYear = "";
	        } else {
				activity.infoArtist = metadata.artist;
				activity.infoAlbum = metadata.album;
				activity.infoYear = metadata.year;
	        }
			activity.infoShoutcast = "";
			activity.infoDescription = item.description;

			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.pendingItem = null;
			activity.showDialog(2);
			Analytics.logAction("Audio",
					"Show Track Info",
					"MediaMetadata");
		}
	}
}
