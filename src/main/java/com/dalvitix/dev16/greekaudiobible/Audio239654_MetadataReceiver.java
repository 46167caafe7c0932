/*
 * Takes a metadata result for one AudioItem and copies it into the track-info fields of
 * Audio239654. It then removes dialog 3, clears the pending task and shows dialog 2 with the
 * item's title and description. A null result blanks artist, album and year instead.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio239654_MetadataReceiver implements MetadataListener {
 private final Audio239654 audio;
 private final AudioItem item;
 
 Audio239654_MetadataReceiver(Audio239654 audio, AudioItem item)
 {
  this.audio = audio;
  this.item = item;
 }
 
 @Override
 public final void onMetadataLoaded(TrackMetadata result)
 {
  audio.removeDialog(3);
  audio.trackInfoTask = null;
  audio.trackInfoTitle = item.title;
  // Only a non-null result gives tag fields; the Shoutcast field is cleared in both cases.
  if (result != null)
  {
   audio.trackInfoArtist = result.artist;
   audio.trackInfoAlbum = result.album;
   audio.trackInfoYear = result.year;
  }
  else
  {
   audio.trackInfoArtist = "";
   audio.trackInfoAlbum = "";
   audio.trackInfoYear = "";
  }
  audio.trackInfoShoutcast = "";
  audio.trackInfoDescription = item.description;
  audio.trackInfoScrollY = 0;
  audio.showingTrackInfo = true;
  audio.gettingTrackInfo = null;
  audio.showDialog(2);
  Analytics.logAction("Audio", "Show Track Info", "MediaMetadata");
 }
}
