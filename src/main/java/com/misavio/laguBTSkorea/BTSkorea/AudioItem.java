/*
 * Describes one playable track: its text fields, its uri, and a Source saying how that uri is
 * opened. Sameness is judged by source, uri and title, ignoring the description and tags. The
 * parcel form writes the seven fields in a fixed order, with the source by enum name, and CREATOR
 * reads them back in that order, so the two must change together.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
    /** Where a track's uri points. */
    public enum Source {
        /** A file under the playlist's folder in the app's assets. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A track on a web server. */
        URL,
        /** A live stream, whose server publishes a status page. */
        LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /** The source that a track type of the app's track data names; a podcast's episodes are URLs. */
        static Source fromType(String type) {
            if ("asset".equals(type)) {
                return ASSET;
            }
            if ("file".equals(type)) {
                return FILE;
            }
            // Any other type, null included, falls back to URL.
            return "live".equals(type) ? LIVE_STREAM : URL;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /**
     * Returned by empty(). Every caller gets this same instance, whose text fields are empty
     * strings, not null, except the tags, which stay null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A web track that is not live can be kept in the cache. */
    public boolean isDownloadable() {
        // Live streams, assets and files are excluded, and so is a URL item whose uri is null or
        // empty.
        return source == Source.URL && !TextUtils.isEmpty(uri);
    }

    /** Only a web address is shown and shared; asset and file paths are private to the app. */
    public boolean isUriVisible() {
        return (source == Source.URL || source == Source.LIVE_STREAM) && !TextUtils.isEmpty(uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items with a null uri or title still
        // match when the other fields agree.
        return other != null && source == other.source && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item, while a null and a non-null never do.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        // source must be non-null here, because name() on a null source throws.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The uri is read before the source, matching the write order. Source.valueOf throws
            // for a name that is not one of the constants.
            AudioItem item = new AudioItem(title, description, in.readString(), Source.valueOf(in.readString()));
            // The tags are set after construction because the constructor does not take them.
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
