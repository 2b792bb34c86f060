/*
 * Turns one status line into public counters and a song title. parse gives null for a malformed
 * line, and empty() gives a shared instance with zeros and an empty title for when nothing was
 * read.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/**
 * The figures a live stream's server publishes on its status page 7.html: one line of
 * comma-separated values (current listeners, online status, peak listeners, max listeners, unique
 * listeners, bitrate, song title).
 */
public class StreamMetadata {
    /**
     * Returned by every call to empty(), so its public fields must not be changed by callers.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();
    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String name = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The figures of a status line, or null when the line is not one. */
    static StreamMetadata parse(String line) {
        // The limit of 7 keeps any commas inside the title: 12,1,40,100,9,128,Song, Live gives the
        // title "Song, Live". A line with fewer than seven fields gives null.
        String[] values = line.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            // Each number is trimmed first, so " 12" parses. A field that is not an int, whether
            // empty or out of int range, makes the whole line null.
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            metadata.name = values[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The title of the song the stream is playing. */
    public String getName() {
        return name;
    }
}
