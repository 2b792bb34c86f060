/*
 * Fetches the status page at the root of a stream's host in the background, strips its HTML and
 * hands the text to StreamMetadata.parse. The outcome reaches the callback on the main thread.
 * doInBackground records an error code in a field that onPostExecute then reads, so each task
 * serves a single lookup.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status page 7.html from the stream's server. */
public class HtmlTrackInfoTask extends TrackInfoLoader<String, StreamMetadata> {
    /** The server answered with an error. */
    public static final int ERROR_HTTP = -1;
    /** The server could not be reached. */
    public static final int ERROR_UNREACHABLE = -2;
    /** The page is not a status line. */
    public static final int ERROR_BAD_PAGE = -3;

    public interface LoadCallback {
        void onResult(StreamMetadata metadata);

        /** The stream whose page failed, and why: one of the ERROR_ codes. */
        void onError(String streamUri, int code);
    }

    private final LoadCallback callback;
    private String streamUri;
    /**
     * Zero after a successful parse, and one of the ERROR_ codes otherwise.
     */
    private int error;

    public HtmlTrackInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        streamUri = uris[0];
        Uri stream = Uri.parse(streamUri);
        String page = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status of 400 or more counts as an HTTP error, and the body is not read.
            if (connection.getResponseCode() >= 400) {
                error = ERROR_HTTP;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8, Html.fromHtml turns the markup into plain text, and
            // trim removes surrounding blanks before parsing. A null from parse marks the page as
            // not a status line.
            StreamMetadata metadata = StreamMetadata.parse(Html.fromHtml(body.toString("UTF-8")).toString().trim());
            error = metadata == null ? ERROR_BAD_PAGE : 0;
            return metadata;
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        }
    }

    /** A failed lookup is reported, then answered with no figures. */
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            callback.onError(streamUri, error);
            metadata = StreamMetadata.empty();
        }
        callback.onResult(metadata);
    }
}
