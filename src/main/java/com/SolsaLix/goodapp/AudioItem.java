/*
 * A parcelable record that screens pass between components. The identity test used by the player
 * compares URI, type and title only. Artist, album and year are filled in separately and travel
 * through the parcel after the constructor fields.
 */
package com.SolsaLix.goodapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a podcast feed. The
 * type comes from the screen's track_types array, whose strings are the names of {@link Type}.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET_FILE,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        /**
         * The only type with no end to download.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** Asset file name (inside the playlist's folder) or URL; also the download cache key. */
    public String uri;
    public Type type;

    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A non-null item that is the same as no other item. */
    public static AudioItem empty() {
        // Its URI is null, and isSameAs requires a non-null URI.
        return new AudioItem(null, null, null, Type.ASSET_FILE);
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // The same reference, including two nulls, counts as the same. Otherwise a null first
        // argument is never the same as anything.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    public boolean isSameAs(final AudioItem other) {
        // Artist, album, year and description are ignored. Titles are compared null-safely, so two
        // null titles match.
        return (other != null) && (uri != null) && uri.equals(other.uri) && (type == other.type)
                && TextUtils.equals(title, other.title);
    }

    /** Fetched over the network: downloadable unless it is a live stream. */
    public boolean isRemote() {
        // Covers remote files, live streams and podcast feeds.
        return type != Type.ASSET_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET_FILE;
    }

    /** A web URL, worth adding to a shared text. */
    public boolean shouldShareUrl() {
        return URLUtil.isNetworkUrl(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Constructor arguments are evaluated left to right, so the reads follow the write
            // order: uri, title, description, then the type name.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
