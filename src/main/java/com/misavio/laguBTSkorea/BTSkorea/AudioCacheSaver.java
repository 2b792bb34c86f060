/*
 * Counterpart of AudioCacheLoader. It flattens the AudioCacheMap from the AUDIO_CACHE extra into
 * parcel bytes and overwrites the app-private file named by FILENAME. It then broadcasts an action
 * ending in SAVED or ERROR, with the file name attached.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cache map to the app's private files. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(FileDownloader.EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            // A missing map extra fails with a NullPointerException inside the try and is also
            // reported as ERROR.
            result = "ERROR";
        }
        // Recycling after the try returns the parcel on both the success path and the error path.
        parcel.recycle();
        sendBroadcast(new Intent("com.misavio.laguBTSkorea.BTSkorea.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(FileDownloader.EXTRA + "FILENAME", fileName));
    }
}
