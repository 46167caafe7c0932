/*
 * Runnable that clears Audio239654's pending track-info task and shows dialog 2 with only the
 * item's title and description, with artist, album, year and Shoutcast left blank. It logs the
 * analytics action for the AssetFileDescriptor error case.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239654_TrackInfoFallbackTask implements Runnable {
 private final Audio239654 audio;
 private final AudioItem item;
 
 Audio239654_TrackInfoFallbackTask(Audio239654 audio, AudioItem item)
 {
  this.audio = audio;
  this.item = item;
 }

 @Override
 public final void run()
 {
  audio.removeDialog(3);
  audio.trackInfoTask = null;
  audio.gettingTrackInfo = null;
  audio.trackInfoTitle = item.title;
  audio.trackInfoArtist = "";
  audio.trackInfoAlbum = "";
  audio.trackInfoYear = "";
  audio.trackInfoShoutcast = "";
  audio.trackInfoDescription = item.description;
  audio.trackInfoScrollY = 0;
  audio.showingTrackInfo = true;
  audio.showDialog(2);
  Analytics.logAction("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
 }
}
