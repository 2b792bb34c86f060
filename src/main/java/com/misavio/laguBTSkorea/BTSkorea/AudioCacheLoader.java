/*
 * Reads the file named by the FILENAME extra from app-private storage, rebuilds an AudioCacheMap
 * from its parcel bytes, and broadcasts the map back with the same file name. The reply action is
 * LOADED on success or when the file does not exist, and ERROR when reading or unparcelling fails.
 * In every case the AUDIO_CACHE extra carries a map, which is empty if none was built.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads the cache map from the app's private files; a missing file loads as an empty map. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        Intent result = new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(FileDownloader.EXTRA + "FILENAME", fileName);
        AudioCacheMap map = new AudioCacheMap();
        try (InputStream in = openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, so the loop copies chunks of up to 8192
            // bytes until then.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the position at the end of the data, so it is rewound before
            // createFromParcel reads the entry count.
            parcel.setDataPosition(0);
            map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        } catch (FileNotFoundException e) {
            // Nothing was cached yet.
        } catch (IOException | RuntimeException e) {
            // Only the action changes. The file name extra stays, so a receiver can still tell
            // which file failed.
            result.setAction("com.misavio.laguBTSkorea.BTSkorea.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result.putExtra(FileDownloader.EXTRA + "AUDIO_CACHE", map));
    }
}
