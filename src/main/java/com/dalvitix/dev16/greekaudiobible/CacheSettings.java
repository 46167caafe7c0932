package com.dalvitix.dev16.greekaudiobible;

/**
 * The app's offline-copy settings, which the screens read without a context: a downloaded copy is
 * kept as the track's offline copy, and a track queued for download is fetched.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** @return whether a downloaded track keeps its copy on storage */
    public static boolean isCacheEnabled() {
        // Fixed on, so every caller sees the cache as enabled.
        return true;
    }

    /** @return whether a track queued for download is fetched */
    public static boolean isAutoDownloadEnabled() {
        // Fixed on as well; queued tracks are always fetched.
        return true;
    }
}
