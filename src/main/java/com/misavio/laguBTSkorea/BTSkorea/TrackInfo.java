/*
 * A plain holder with public fields; year is kept as the tag's text rather than a number.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/** The tags read from a track. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
