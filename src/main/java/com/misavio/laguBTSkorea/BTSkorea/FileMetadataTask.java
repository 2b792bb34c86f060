/*
 * Reads a track's artist, album and year in the background and hands them to the callback on the
 * main thread. The callback gets null when the source cannot be read.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

import java.util.HashMap;

/** Reads the tags of a track file, or of a track on a web server. */
public class FileMetadataTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Each field is null when the source has no such tag.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A uri starting with http uses the overload that takes request headers, here an empty
            // map; anything else is opened as a local path.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
