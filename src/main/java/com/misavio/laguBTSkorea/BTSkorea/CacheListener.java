/*
 * A single callback, called with a track uri and its new cache status.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/** Told of each change of a cached track's status. */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheItemState status);
}
