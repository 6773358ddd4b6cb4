/*
 * Gives the app's label as a fallback name: either its resource id, or the text of a given string
 * resource with the label loaded through the package manager when no resource is given.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.content.Context;

/**
 * Names shown when no track is named: the app's label.
 */
public final class ResourceNames {

  private ResourceNames() {
  }

  /**
   * The string resource that names the app (its label), or 0 when the label is not a resource.
   */
  public static int getDefaultAccent(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /**
   * The text of resId, or the app's label when resId is 0 or -1.
   */
  public static String getAccentName(Context context, int resId) {
    // Both 0 and -1 count as no resource, and getDefaultAccent returns 0 for a plain-text label,
    // so passing its result back here still yields the label.
    if (resId != 0 && resId != -1) {
      return context.getString(resId);
    }
    return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }
}
