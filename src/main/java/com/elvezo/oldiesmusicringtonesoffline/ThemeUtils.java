/*
 * Reads single attributes from a context's theme, or from a copy of it with a style laid over.
 * Every lookup builds a one-element TypedArray, reads index 0 and recycles the array before
 * returning.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads styles and colours from themes.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /**
   * The style id that the theme attribute attr refers to, or 0 when the theme does not set it.
   */
  public static int getToolbarTheme(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[]{attr});
    int resId = a.getResourceId(0, 0);
    // recycle returns the array to the framework's pool, so it must not be read after this.
    a.recycle();
    return resId;
  }

  /**
   * The context's theme with the style styleId applied over it.
   */
  public static Resources.Theme resolveStyle(Context context, int styleId) {
    Resources.Theme theme = context.getResources().newTheme();
    // Copying first leaves the context's own theme unchanged; applyStyle then alters only the new
    // theme.
    theme.setTo(context.getTheme());
    // With force set to true, the style's values replace ones the base theme already sets.
    theme.applyStyle(styleId, true);
    return theme;
  }

  /**
   * The theme's primary text colour.
   */
  public static int getPrimaryColor(Resources.Theme theme) {
    return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
  }

  /**
   * The theme's secondary text colour, or fallback when the theme has none.
   */
  public static int getDerivedColor(Resources.Theme theme, int fallback) {
    return getColor(theme, android.R.attr.textColorSecondary, fallback);
  }

  /**
   * The colour that the context theme's attribute attr holds, or 0 when it holds none.
   */
  public static int getThemeColor(Context context, int attr) {
    return getColor(context.getTheme(), attr, 0);
  }

  private static int getColor(Resources.Theme theme, int attr, int fallback) {
    TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
    // For a colour state list attribute, getColor returns the list's default colour; an unset
    // attribute gives fallback.
    int color = a.getColor(0, fallback);
    a.recycle();
    return color;
  }
}
