/*
 * Single-method interface, so a lambda or method reference can implement it.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * Receives a track's artist, album and year; null when they could not be had.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
