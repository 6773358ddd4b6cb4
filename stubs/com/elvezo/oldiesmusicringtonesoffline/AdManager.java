/*
 * Stand-in for the ad network, which cannot be had here. It shows no ad: the ad container is
 * hidden so it takes no room, and there is nothing to resume.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

  private AdManager() {
  }

  public static void loadBanner(Activity activity, LinearLayout container) {
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  public static void resume() {
  }
}
