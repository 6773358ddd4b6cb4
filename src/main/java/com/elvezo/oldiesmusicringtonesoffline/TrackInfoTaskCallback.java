package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoTaskCallback {

    /**
     * @param metadata the loaded metadata, or null when there is none
     */
    void onTrackInfoLoadComplete(TrackMetadata metadata);
}
