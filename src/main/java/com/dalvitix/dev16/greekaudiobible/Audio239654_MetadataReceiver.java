package com.dalvitix.dev16.greekaudiobible;

/**
 * Fills the track info dialog from the metadata result, using empty strings when none is returned.
 */
final class Audio239654_MetadataReceiver implements MetadataListener {
 private final Audio239654 audio;
 private final AudioItem item;
 
 Audio239654_MetadataReceiver(Audio239654 audio, AudioItem item)
 {
  this.audio = audio;
  this.item = item;
 }
 
 @Override
 public final void onMetadata(TrackMetadata result)
 {
  // Dialog 3 is closed and the request stopped before dialog 2 opens.
  audio.removeDialog(3);
  audio.stopTrackInfoRequest();
  audio.trackInfoTitle = item.title;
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
  audio.prepareTrackInfoDialog();
  audio.showingTrackInfo = true;
  audio.updateTrackInfoViews();
  audio.showDialog(2);
  Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
 }
}
