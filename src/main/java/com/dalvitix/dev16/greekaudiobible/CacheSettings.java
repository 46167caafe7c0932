package com.dalvitix.dev16.greekaudiobible;

/**
 * The offline-copy settings the screens read when they check their cache entries against the
 * files on disk. The app offers no settings screen: downloaded copies are kept and queued
 * downloads resume.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** @return whether downloaded copies are kept (else their entries are cleared) */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** @return whether a queued download starts again when its screen checks its tracks */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
