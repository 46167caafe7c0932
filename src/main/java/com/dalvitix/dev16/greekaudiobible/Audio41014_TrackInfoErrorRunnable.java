/*
 * Runs when a track info lookup fails. It closes dialog 3, clears the pending item and task, and
 * opens dialog 2 with only the item's title and description filled.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41014_TrackInfoErrorRunnable implements Runnable {
	
	final Audio41014 activity;
	final AudioItem item;

	Audio41014_TrackInfoErrorRunnable(Audio41014 screen, AudioItem audioItem) {
		activity = screen;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		{
			activity.pendingItem = null;
			activity.infoTitle = item.title;
			// The activity-wide metadata fields are blanked, so values from an earlier track are
			// overwritten.
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
			activity.infoShoutcast = "";
			activity.infoDescription = item.description;

			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			Analytics.logAction("Audio",
					"Show Track Info",
					"Error (AssetFileDescriptor)");
		}
	}
}
