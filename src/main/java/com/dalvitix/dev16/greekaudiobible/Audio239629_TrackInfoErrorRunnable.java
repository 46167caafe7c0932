/*
 * Falls back to a basic track info dialog after track details could not be read: it closes the
 * loading dialog, fills title and description from the item and blanks the other fields.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239629_TrackInfoErrorRunnable implements Runnable
{
  final Audio239629 activity;
  final AudioItem item;

  Audio239629_TrackInfoErrorRunnable(Audio239629 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio239629.DIALOG_TRACK_INFO_LOADING);
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Scroll is reset so the dialog opens at the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio239629.DIALOG_TRACK_INFO);
    Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
