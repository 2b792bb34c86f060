/*
 * Declares only the two constants and holds no data of its own.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/** How a podcast track is played by default: streamed, or downloaded to the cache first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
