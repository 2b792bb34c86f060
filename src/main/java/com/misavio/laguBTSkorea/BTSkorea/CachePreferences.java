/*
 * Fixed cache settings: every switch returns true, so downloading, orphan cleanup and restarting
 * queued downloads are always on.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/** The audio cache's settings. */
public class CachePreferences {
    /** Tracks may be downloaded to the cache. */
    public static boolean isEnabled() {
        return true;
    }

    /** A cached flag is kept only while its file is still there. */
    public static boolean shouldRemoveOrphanedFiles() {
        return true;
    }

    /** Downloads left queued are started again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
