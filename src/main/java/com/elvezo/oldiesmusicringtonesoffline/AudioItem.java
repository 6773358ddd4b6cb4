/*
 * Value type for one playlist track: a uri, display text, optional tag fields and a Source.
 * sourceOf classifies a track from its type word and uri. matches and isSameItem compare tracks by
 * uri, title and source, and the Parcelable pair writes and reads the fields in one fixed order.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It is Parcelable so that it can be kept in saved instance state and
 * sent in intents.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. Asset uris are relative to the playlist's folder.
     */
    public enum Source
    {
        /**
         * Sources are parceled by name(), so renaming a constant breaks reading parcels that were
         * already saved.
         */
        ASSET, FILE, STREAM, LIVE;

        /**
         * @return True for a live stream, which has no length and cannot be saved.
         */
        public boolean isLive()
        {
            return this == LIVE;
        }
    }

    /**
     * The asset name, file path or url of the track.
     */
    public String uri;

    public String title;
    public String description;
    /**
     * The constructor does not set artist, album or year. They stay null until assigned and are
     * parceled as null.
     */
    public String artist;
    public String album;
    public String year;

    /**
     * The kind of the track, from the track_types array.
     */
    public Source source = Source.ASSET;

    /**
     * Constructor.
     *
     * @param uri The asset name, file path or url.
     * @param title The title.
     * @param description The description.
     * @param source Where the track comes from.
     */
    public AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * @return An item with no uri and no title, which matches no track of a playlist.
     */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", Source.ASSET);
    }

    /**
     * Gets the source that a track type word and a uri give: "live" is a live stream, any other
     * word ("audio") is a stream for an http(s) uri, a file for an absolute path, else an asset.
     *
     * @param type The track type word.
     * @param uri The uri of the track.
     *
     * @return The source.
     */
    static Source sourceOf(String type, String uri)
    {
        if ("live".equalsIgnoreCase(type))
        {
            return Source.LIVE;
        }
        if (isRemote(uri))
        {
            return Source.STREAM;
        }
        if (uri != null && (uri.startsWith("/") || uri.startsWith("file:")))
        {
            return Source.FILE;
        }
        return Source.ASSET;
    }

    private static boolean isRemote(String uri)
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * @return True when the uri is an http or https url.
     */
    public boolean isRemote()
    {
        return isRemote(uri);
    }

    /**
     * @return True when the track is an asset of the app.
     */
    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /**
     * @return True when the uri means something outside the app, so that it can be shared.
     */
    public boolean isShareable()
    {
        // Only http(s) uris qualify, so FILE and ASSET items are never shareable.
        return isRemote();
    }

    /**
     * @param other The item to compare with.
     *
     * @return True when other is the same track: same uri, title and source.
     */
    public boolean matches(AudioItem other)
    {
        // Description, artist, album and year are ignored. TextUtils.equals treats two nulls as
        // equal.
        return other != null && TextUtils.equals(uri, other.uri) &&
            TextUtils.equals(title, other.title) && source == other.source;
    }

    /**
     * @return True when both items are null or are the same track.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b)
    {
        // a == b covers both being null. A null a with a non-null b gives false, and a non-null a
        // with a null b fails inside matches.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match createFromParcel exactly, with the source written last as its name.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The constructor arguments are read in the order uri, title, description. The source
            // given here is replaced by the one read last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                Source.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException when the parceled name is not a Source
            // constant.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
