/*
 * Holds one playlist entry in public fields and travels between components as a Parcelable.
 * Identity is by uri: isSameAs and areSame compare addresses, not titles or tags, and this is how
 * the player tells that a paused track asked for again is the same one. The Type parsed from a
 * station's track_types by fromName decides how the player opens the source and whether it may be
 * downloaded.
 */
package com.galravik.usaclassicrockradio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: where it plays from, what kind of source that is, and its tags.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of entry a station's track_types array names, by lower-case name: a live stream, a
     * remote playlist (a .pls file that expansion replaces by the streams it lists), a file in the
     * app's assets, or a remote file that can be downloaded.
     */
    public enum Type {
        STREAM, PLAYLIST, ASSET, FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            // Trimming and upper-casing with Locale.ROOT make " stream " match STREAM on any
            // device locale; an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    /**
     * Its uri is empty, so isSameAs is false for it even against itself; areSame(EMPTY, EMPTY) is
     * true only through the identity check.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The placeholder for "no item": it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    /**
     * True when the item plays from a web address that can be shared.
     */
    public boolean hasShareableUri() {
        // Only lower-case http and https prefixes match; other schemes and asset names are not
        // shareable.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Two items are the same when they play from the same address.
     */
    public boolean isSameAs(AudioItem other) {
        // An item with a null or empty uri never matches anything under this test.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or the same instance, count as the same; a null against a non-null item does
        // not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name, or as null; createFromParcel reads the fields in exactly
        // this order, so the two methods must change together.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings go to the constructor in their written order: uri, title,
            // description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
