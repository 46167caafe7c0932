/*
 * Shows the track-info result when the item's metadata could not be read: it removes dialog 3,
 * clears trackInfoTask, fills the info fields with only the item's title and description, resets
 * the scroll, shows dialog 2 and logs the error to Analytics.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41015_ShowTrackInfoErrorRunnable implements Runnable {
  final Audio41015 outer;
  final AudioItem item;

  Audio41015_ShowTrackInfoErrorRunnable(Audio41015 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    // The pending item is cleared here before the fields are set, whereas
    // Audio41015_TrackInfoMetadataListener clears it after.
    outer.pendingItem = null;
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
