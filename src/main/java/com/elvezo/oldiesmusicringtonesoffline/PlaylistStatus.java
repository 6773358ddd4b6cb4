/*
 * Lists the load, expand and save stages of a playlist manager with their finished, failed and
 * cancelled outcomes; renaming a constant changes the name that gets stored.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * The status of a playlist manager, stored by name in its preferences and sent in its broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVED
}
