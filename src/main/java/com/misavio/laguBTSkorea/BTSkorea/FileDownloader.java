/*
 * Runs as a started service that fetches a uri over HTTP into a target path. It reports
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, as broadcasts that carry the source uri and
 * the target path. Download requests queue on one worker thread and run in the order they arrive,
 * and each one stops the service by its own start id when done. Cancellation is a set of uris
 * shared between the main thread, which adds to it, and the worker, which checks it between
 * buffers.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a track to the cache, one at a time, and reports by broadcast. A CANCEL request is taken
 * at once, on the main thread, so it reaches the download that is running.
 */
public class FileDownloader extends Service {
    static final String EXTRA = "com.misavio.laguBTSkorea.BTSkorea.extra.";
    static final String BROADCAST = "com.misavio.laguBTSkorea.BTSkorea.FileDownloader.broadcast.";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A concurrent set, because the main thread adds to it while the worker removes from it.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A restart without an intent carries no request to run.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if ("com.misavio.laguBTSkorea.BTSkorea.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The uri is only marked. A download in progress stops at its next buffer, and a
            // queued one stops at its first buffer when it runs.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
            return START_NOT_STICKY;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // stopSelf with this start id stops the service only if no later request has
                // arrived since.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued downloads finish and does not interrupt the one running.
        worker.shutdown();
        super.onDestroy();
    }

    private void broadcast(String what, String uri, Intent extras) {
        Intent broadcast = new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT);
        // The uri is put after the extras, so it replaces any uri they carry.
        broadcast.putExtras(extras).putExtra(EXTRA + "FROM_URI", uri);
        sendBroadcast(broadcast);
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        Intent paths = new Intent().putExtra(EXTRA + "TO_PATH", toPath);
        // Data goes to a .part file first, so the target path exists only once the copy is
        // complete. Example: TO_PATH /x/a.mp3 is written as /x/a.mp3.part and then renamed.
        File part = new File(toPath + ".part");
        broadcast("DOWNLOADING", uri, paths);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Any status of 400 or more becomes an IOException, so it takes the same error path as
            // a network failure.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared. Example: text/html;
            // charset=utf-8 is checked as text/html.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                connection.disconnect();
                throw new IOException("Refused content type " + type + " for " + uri);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read and before its write; a cancel found here deletes
                    // the partial file and skips the rename.
                    if (cancelled.remove(uri)) {
                        part.delete();
                        broadcast("CANCELLED", uri, paths);
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(new File(toPath))) {
                throw new IOException("Unable to write " + toPath);
            }
            // Clears a cancel that came too late to stop this copy, so it cannot stop a later
            // download of the same uri.
            cancelled.remove(uri);
            // The request's AUTOPLAY flag is passed on only with DOWNLOADED, for the receiver that
            // decides whether to play.
            broadcast("DOWNLOADED", uri, paths.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
        } catch (IOException e) {
            // Any failure removes the partial file; the exception message, which may be null, goes
            // into the ERROR broadcast.
            part.delete();
            broadcast("ERROR", uri, paths.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }
}
