/*
 * A single-value enum naming the streaming way of playing tracks.
 */
package com.elvezo.oldiesmusicringtonesoffline;

/**
 * How the audio service plays tracks.
 */
public enum PlayerType {
  STREAM
}
