package com.dalvitix.dev16.greekaudiobible;

final class Audio41029$16 implements MetadataLoader.Listener
{
    final Audio41029 outer;
    final AudioItem item;

    Audio41029$16(Audio41029 outer, AudioItem item)
    {
    	super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata2 mediaMet)
    {
        Audio41029.access$2900(outer, item, mediaMet);
    }

    @Override
    public final void onMessage(String returnMsg, int resultCode)
    {
    	// Keep the message for result codes -3 and -1
    	if (resultCode == -3 || resultCode == -1) {
    		outer.metadataError = returnMsg;
    	}
    }
}
