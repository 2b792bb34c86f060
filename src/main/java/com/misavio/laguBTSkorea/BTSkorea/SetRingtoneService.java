/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, the
 * ringtone type and an asset folder from extras keyed with PREFIX, and opens the track's bytes. It
 * then copies them into a new media store entry and sets that entry as the system default for the
 * type. The outcome is always broadcast: RINGTONE_SET with the type on success, or the ERROR
 * action with the message when any step throws an IOException or RuntimeException.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared storage, registers it with the media store and makes it the default
 * ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra and action name this service reads or broadcasts; senders and
     * receivers must build their names with the same prefix.
     */
    private static final String PREFIX = "com.misavio.laguBTSkorea.BTSkorea.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is read from the given folder when one is set: folder music with uri a.mp3
            // opens music/a.mp3. A null or empty folder opens the uri from the assets root. Other
            // tracks are read by file path for FILE sources, or from the URL otherwise.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return item.source == AudioItem.Source.FILE ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // Defaults to TYPE_RINGTONE when the extra is missing.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            // Any type other than ringtone or notification is stored in the alarms folder.
            String folderName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            // The copy is named after the last segment of the track uri's path, for example
            // song.mp3 for a path ending in /music/song.mp3. Its MIME type is guessed from that
            // extension and falls back to audio/mpeg.
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one flag is true, which decides the system sound
            // list the entry appears in; any other type sets none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file; apps no longer write shared folders by path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Before Android 10 the file is written by path into the public folder, which is
                // created first. The output stream is opened before the row is inserted, so a file
                // that can't be created throws before any media store entry exists.
                File folder = Environment.getExternalStoragePublicDirectory(folderName);
                folder.mkdirs();
                File sound = new File(folder, name);
                values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
                out = new FileOutputStream(sound);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
            }
            // The inner try closes the output as soon as the copy ends, so the file is complete
            // before it becomes the default sound; the outer try closes the input.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[16384];
                // read gives -1 at the end of the stream. A blocking read into a non-empty buffer
                // never returns 0, so the loop ends only at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    copy.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the error extra is
            // always present. The result intent keeps the type extra on failure too.
            result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        sendBroadcast(result);
    }
}
