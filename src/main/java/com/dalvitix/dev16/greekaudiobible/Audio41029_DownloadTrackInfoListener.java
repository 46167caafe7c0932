/*
 * MetadataTask listener for an Audio41029 activity: on success it hands the item and the parsed
 * info to the activity's showTrackInfo; on error it stores the returned text in lastInvalidUrl,
 * and does so only for those two codes.
 */
package com.dalvitix.dev16.greekaudiobible;

final class Audio41029_DownloadTrackInfoListener implements MetadataTask.LoadListener
{
    final Audio41029 outer;
    final AudioItem item;

    Audio41029_DownloadTrackInfoListener(Audio41029 outer, AudioItem item)
    {
    	super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo mediaMet)
    {
        outer.showTrackInfo(item, mediaMet);
    }

    @Override
    public final void onError(String returnMsg, int resultCode)
    {
    	// Keep the message for result codes -3 and -1
    	if (resultCode == MetadataTask.ERROR_INVALID_PAGE || resultCode == MetadataTask.ERROR_CONNECTION) {
    		outer.lastInvalidUrl = returnMsg;
    	}
    }
}
