/*
 * Value object filled in by the loaders. extra is fixed at construction and turned into a non-null
 * string, while the counters are public mutable ints that stay 0 until a loader sets them. empty()
 * hands out one shared instance.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Metadata of a track, as the track info loaders read it: the stream server's status for a live
 * stream, or the file's or stream's own tags and bitrate.
 */
public class TrackMetadata {

    /**
     * The one "no metadata" instance; callers compare with it by reference.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(null);

    /**
     * Text shown below the track title: the server's current song, the stream's name or the
     * file's tags. Never null.
     */
    private final String extra;

    /**
     * Non-zero when the stream server reports its stream as up (or a stream answered).
     */
    public int online;

    public int currentListeners;

    /**
     * The number of listeners the server allows; the same count as maxListeners.
     */
    public int listenerCapacity;

    /**
     * The number of distinct listeners (by address) among the current ones.
     */
    public int uniqueListeners;

    public int peakListeners;

    public int maxListeners;

    /**
     * In kbps.
     */
    public int bitrate;

    /**
     * Package-private, so only code in this package creates instances.
     */
    TrackMetadata(String extra) {
        this.extra = extra != null ? extra : "";
    }

    public static TrackMetadata empty() {
        // The instance is shared, so any write to its public counters would be seen by every
        // caller holding it.
        return EMPTY;
    }

    public String getExtra() {
        return extra;
    }
}
