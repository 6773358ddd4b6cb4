/*
 * Stand-in: the app code calls the support library's menu item helper by its obfuscated name g,
 * which no published support library has. b shows a menu item's action view (the refresh
 * progress) and a hides it again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

  private g() {
  }

  public static boolean b(MenuItem item) {
    return item.expandActionView();
  }

  public static boolean a(MenuItem item) {
    return item.collapseActionView();
  }
}
