/*
 * Turns a millisecond count into a minutes:seconds label; minutes are not capped at 59, so 3725000
 * gives 62:05.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class TimeFormatter {

  private TimeFormatter() {
  }

  /**
   * Milliseconds as minutes and seconds, "m:ss" (for example 65000 gives "1:05"). Negative times
   * count as 0.
   */
  public static String format(int ms) {
    // Integer division drops partial seconds, so 1999 gives 0:01.
    int seconds = Math.max(ms, 0) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
