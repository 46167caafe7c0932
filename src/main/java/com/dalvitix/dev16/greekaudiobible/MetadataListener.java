package com.dalvitix.dev16.greekaudiobible;

/**
 * Receives the tags read by AssetInfoTask or FileInfoLoader, on the main thread; null when the
 * file could not be read.
 */
interface MetadataListener {

    /**
     * Null means unreadable. Fields the tag lacked come as "".
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
