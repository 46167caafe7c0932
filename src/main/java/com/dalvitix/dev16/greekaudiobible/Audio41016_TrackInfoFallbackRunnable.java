package com.dalvitix.dev16.greekaudiobible;

/**
 * Shows the info dialog built from the playlist item alone, for when the track's metadata cannot
 * be read.
 */
final class Audio41016_TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio41016 audio;

	Audio41016_TrackInfoFallbackRunnable(Audio41016 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path is used when metadata cannot be read; it shows the title and description from
		// the playlist item and leaves the other fields blank.
		audio.removeDialog(Audio41016.DIALOG_TRACK_INFO_LOADING);
		
		// The task and item are cleared before the dialog opens. The request then counts as
		// finished, and the next one starts fresh.
		audio.trackInfoTask = null;
		
		// The request is done
		audio.trackInfoItem = null;
		
		// Show some track info even if metadata can't be read.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// Scroll the track info to its top
		audio.trackInfoScrollY = 0;
		
		// Note that we're now showing track info
		audio.showingTrackInfo = true;
		
		// Show the new track info dialog
		audio.showDialog(Audio41016.DIALOG_TRACK_INFO);
		
		// The label names this failure path, apart from the "MediaMetadata" label of the
		// successful path.
		Analytics.logAction("Audio",
					"Show Track Info",
					"Error (AssetFileDescriptor)");
	}
}
