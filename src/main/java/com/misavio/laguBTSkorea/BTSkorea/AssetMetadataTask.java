/*
 * Reads a track's tags from an asset descriptor with MediaMetadataRetriever and leaves the parsing
 * to FileMetadataTask.read. It then passes the result, or null on failure, through onPostExecute
 * to the callback given at construction.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track among the app's assets. */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the asset's byte range inside the packed file belongs to the track, so the
            // offset and the length must both be passed.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return FileMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are freed on every path, whether the read succeeded
            // or failed.
            try {
                retriever.release();
                assets[0].close();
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
