/*
 * Declares what callers use to read and update the cache record kept per track uri: its status,
 * its cached flag, its file path and name, and its progress. It also takes a single listener for
 * status changes.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/** The audio cache: for each track's uri, its status, its file and its playback progress. */
public interface CacheConnection {
    CacheItem getItem(String uri);

    /** The folder that downloaded tracks are kept in. */
    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem.CacheItemState getStatus(String uri);

    /**
     * Sets the progress and the status of a track in one call.
     */
    void updateProgress(String uri, int progress, CacheItem.CacheItemState status);

    void setStatus(String uri, CacheItem.CacheItemState status);

    void setPath(String uri, String path);

    void setCached(String uri, boolean cached);

    String getPath(String uri);

    String getFileName(String uri);

    /** A path under the cache folder for the track's file. */
    String createFileName(String uri);
}
