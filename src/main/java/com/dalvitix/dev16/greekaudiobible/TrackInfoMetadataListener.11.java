package com.dalvitix.dev16.greekaudiobible;

final class TrackInfoMetadataListener
 implements MetadataListener
{

 final Audio41033 owner;
 final AudioItem          item;

 TrackInfoMetadataListener(final Audio41033 p_Owner,
                           final AudioItem        p_Item)
 {
  owner = p_Owner;
  item  = p_Item;
 }

 @Override
 public final void onMetadataRetrieved(final TrackMetadata p_Metadata)
 {
  // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
  owner.removeDialog(3);

  owner.resetTrackInfo();

  owner.trackInfoTitle = item.title;

  // With no metadata, the fields are blanked rather than left holding the previous track's values.
  if (p_Metadata != null)
  {
   owner.trackInfoArtist = p_Metadata.artist;
   owner.trackInfoAlbum = p_Metadata.album;
   owner.trackInfoYear = p_Metadata.year;
  }
  else
  {
   owner.trackInfoArtist = "";
   owner.trackInfoAlbum = "";
   owner.trackInfoYear = "";
  }

  owner.trackInfoShoutcast = "";

  owner.trackInfoDescription = item.description;

  owner.bindTrackInfoFields();

  owner.showingTrackInfo = true;

  // Here prepareTrackInfo runs after the fields are set; in TrackInfoErrorRunnable it runs before
  // them.
  owner.prepareTrackInfo();
  owner.showDialog(2);

  Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
 }
}
