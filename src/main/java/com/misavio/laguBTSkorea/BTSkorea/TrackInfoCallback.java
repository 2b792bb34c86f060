/*
 * A single-method interface, so a lambda or method reference can serve as the callback.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/** Answers a tag lookup: the tags found, or null when none could be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
