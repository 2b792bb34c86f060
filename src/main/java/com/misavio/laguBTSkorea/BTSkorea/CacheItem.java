/*
 * A per-track cache record that can be passed between components as a Parcelable. writeToParcel
 * and CREATOR must keep the same field order, or fields are read into the wrong places.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.os.Parcel;
import android.os.Parcelable;

/** What the cache knows of one track. */
public class CacheItem implements Parcelable {
    /**
     * Written to the parcel by name, so CREATOR's valueOf must find the same constant on the
     * reading side.
     */
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheItemState state = CacheItemState.NONE;
    public boolean cached;
    public String path = "";
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(state.name());
        // The boolean is written as 1 or 0 and read back as true for any nonzero value.
        out.writeInt(cached ? 1 : 0);
        out.writeString(path);
        out.writeString(fileName);
        out.writeInt(progress);
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            // valueOf throws if the string is not the name of a constant.
            item.state = CacheItemState.valueOf(in.readString());
            item.cached = in.readInt() != 0;
            item.path = in.readString();
            item.fileName = in.readString();
            item.progress = in.readInt();
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
