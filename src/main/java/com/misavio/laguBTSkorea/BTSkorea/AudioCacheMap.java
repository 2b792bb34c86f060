/*
 * Keeps one CacheItem per track uri in insertion order and exposes it through the CacheConnection
 * calls. Writers differ: setStatus and setPath create a missing entry, while setProgress and
 * setCached ignore uris never seen. Readers return CacheItem.empty() rather than null for unknown
 * uris. The parcel form is an entry count followed by each uri and its CacheItem, which CREATOR
 * reads back in the same order.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The cache's entries by track uri; it travels between the cache service and its loader and saver. */
public class AudioCacheMap implements CacheConnection, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();
    /** The cache folder, set by the cache service, which has a Context. */
    static String directory = "";
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Used only by the writers that may create entries, so a status or path write registers an
     * unknown uri.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown uris get CacheItem.empty() instead of null, so getStatus, getPath and
        // getFileName need no null check.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return directory;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Progress for an uri with no entry is dropped. updateProgress sets the status first, so
        // an entry exists by the time progress is written.
        if (hasItem(uri)) {
            items.get(uri).progress = progress;
        }
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return hasItem(uri) && items.get(uri).cached;
    }

    @Override
    public CacheItem.CacheItemState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public void updateProgress(String uri, int progress, CacheItem.CacheItemState status) {
        setStatus(uri, status);
        setProgress(uri, progress);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheItemState status) {
        entry(uri).state = status;
        // The listener hears every status write, even one that leaves the state unchanged, and
        // nothing happens when no listener is set.
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        CacheItem item = entry(uri);
        item.path = path;
        // The file name is the last part of the path, for example /cache/1a2b_song.mp3 gives
        // 1a2b_song.mp3.
        item.fileName = new File(path).getName();
    }

    @Override
    public void setCached(String uri, boolean cached) {
        if (hasItem(uri)) {
            items.get(uri).cached = cached;
        }
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /** The uri's hash keeps two tracks apart; its last segment keeps the file's kind. */
    @Override
    public String createFileName(String uri) {
        // For an uri ending in /a/song.mp3 the last segment is song.mp3, so the result is the
        // folder plus the hex of uri.hashCode(), an underscore and song.mp3. An uri with no path
        // segment gets the hex alone.
        String last = Uri.parse(uri).getLastPathSegment();
        return new File(directory, Integer.toHexString(uri.hashCode()) + (last != null ? "_" + last : "")).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first so CREATOR knows how many uri and item pairs to read.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> item : items.entrySet()) {
            out.writeString(item.getKey());
            item.getValue().writeToParcel(out, flags);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Entries are read in the order they were written, so the LinkedHashMap keeps the
            // original order. The listener is not part of the parcel and must be set again.
            for (int i = in.readInt(); i > 0; i--) {
                map.items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
