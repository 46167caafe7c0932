/*
 * Passes a MetadataTask's results for one item to the owner: loaded Shoutcast info goes to
 * showTrackInfo together with the item, and errors are filtered by response code.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41033_TrackInfoLoadListener
 implements MetadataTask.LoadListener
{
 final Audio41033 owner;
 final AudioItem          item;
 Audio41033_TrackInfoLoadListener(final Audio41033 p_Owner,
                       final AudioItem        p_Item)
 {
  owner = p_Owner;
  item  = p_Item;
 }

 @Override
 public final void onLoaded(final ShoutcastInfo p_Metadata)
 {
  owner.showTrackInfo(item, p_Metadata);
 }

 @Override
 public final void onError(final String p_Url, final int p_ResponseCode)
 {
  // remember the URL that failed with one of these codes
  if ((p_ResponseCode == MetadataTask.ERROR_INVALID_PAGE)
      || (p_ResponseCode == MetadataTask.ERROR_CONNECTION))
  {
   // Only invalid-page and connection errors record the URL; any other code leaves
   // lastInvalidInfoUrl unchanged and nothing else happens.
   owner.lastInvalidInfoUrl = p_Url;
  }
 }
}
