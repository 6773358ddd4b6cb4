/*
 * Reads the player type from the app's default shared preferences, turning the stored constant
 * name back into a PlayerType.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player preferences.
 */
public final class PodcastPreferences {

  private static final String KEY_PLAYER_TYPE = "playerType";

  private PodcastPreferences() {
  }

  /**
   * The player type stored in the default preferences, STREAM when none or an unknown one is set.
   */
  public static PlayerType getPlayerType(Context context) {
    String name = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
    try {
      // valueOf throws IllegalArgumentException for a name that matches no constant, and the catch
      // turns that into STREAM as well.
      return PlayerType.valueOf(name);
    } catch (IllegalArgumentException e) {
      return PlayerType.STREAM;
    }
  }
}
