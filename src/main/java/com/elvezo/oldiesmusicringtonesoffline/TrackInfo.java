/*
 * Mutable holder with public fields, all null until a caller sets them.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * The artist, album and year of a track.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
