/*
 * Describes one playlist track and moves it between components. It uses two kinds of equality:
 * equals and hashCode compare every field exactly, while isSame treats two items as the same track
 * when their trimmed uris match ignoring case. The Parcelable methods write and read the fields in
 * one fixed order, with the type sent as its enum name.
 */
package com.ixtelix.khadiii.androapp2020;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An ASSET's uri is the file name relative to the playlist folder
 * (asset path = folder + "/" + uri); REMOTE, STREAM and PLAYLIST items carry their URL.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    /**
     * Artist, album and year start as "" rather than null, but the parcel reader can still set
     * them to null if null was written.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A fresh item with empty strings and type ASSET (not a shared instance: compare with equals).
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /**
     * True for a REMOTE or STREAM item whose uri is an http(s) URL.
     */
    public boolean hasShareableUri() {
        if ((type == Type.REMOTE) || (type == Type.STREAM)) {
            String u = normalizeUri(uri).toLowerCase(java.util.Locale.US);
            return u.startsWith("http://") || u.startsWith("https://");
        }
        return false;
    }

    /**
     * Null becomes "", surrounding blanks are dropped.
     */
    public static String normalizeUri(String uri) {
        // Used by isSame and hasShareableUri so that a missing uri compares as "" instead of
        // throwing.
        return (uri == null) ? "" : uri.trim();
    }

    /**
     * The same track: both null, or normalized uris equal ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if ((a == null) || (b == null)) {
            return false;
        }
        // Compares uris only: " a.mp3" and "A.MP3" are the same track even if their titles differ,
        // whereas equals would say they are different.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares all seven fields; EqualsUtil.equal handles the null cases, and type is an enum,
        // so == is enough for it.
        return EqualsUtil.equal(uri, other.uri)
                && EqualsUtil.equal(title, other.title)
                && EqualsUtil.equal(description, other.description)
                && (type == other.type)
                && EqualsUtil.equal(artist, other.artist)
                && EqualsUtil.equal(album, other.album)
                && EqualsUtil.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        int h = 17;
        // Uses the same seven fields as equals, so equal items always get equal hashes; a null
        // field adds 0.
        for (Object o : new Object[]{uri, title, description, type, artist, album, year}) {
            h = 31 * h + ((o == null) ? 0 : o.hashCode());
        }
        return h;
    }

    @Override
    public String toString() {
        return "AudioItem[" + type + " " + uri + " \"" + title + "\"]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly; adding a
        // field means changing both places.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // A null type is written as a null string, so it can be told apart from a real enum name
        // when read back.
        dest.writeString((type == null) ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            // valueOf throws IllegalArgumentException for a name that no enum constant has; a null
            // name gives back a null type.
            item.type = (typeName == null) ? null : Type.valueOf(typeName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
