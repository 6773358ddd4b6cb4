/*
 * Gives the app's activities a common base. onCreate calls the subclass's setContentView() and
 * then, only when isToolbarEnabled() is overridden to return true, installs the layout's
 * R.id.toolbar as the support action bar. The other hooks (analytics title and type, parent names,
 * detail, parent and toolbar flags) return fixed defaults for subclasses to override.
 * ParentChecker reads getParentClassNamesArray() and matches those names against the activities
 * that PackageManager lists for this package.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the layout through the no-arg setContentView() hook and,
 * when the toolbar is enabled, makes the layout's toolbar the action bar, so a subclass can look up
 * its views right after super.onCreate. The other hooks have plain defaults for subclasses to
 * override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether any of an activity's parent classes is an activity declared by this app.
   */
  public static class ParentChecker {

    /**
     * True when one of the activity's getParentClassNamesArray() names is an activity of this app's
     * manifest. The style name does not change the answer; it names the caller's UI flavour.
     */
    public boolean check(Activity activity, String style) {
      // Only AndromoActivity subclasses expose parent names, so any other activity counts as
      // having no declared parent.
      if (!(activity instanceof AndromoActivity)) {
        return false;
      }
      String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
      if (names == null || names.length == 0) {
        return false;
      }
      ActivityInfo[] declared;
      try {
        // GET_ACTIVITIES is what fills info.activities; without the flag the array stays null and
        // every check returns false. An unknown package name also gives false.
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
            PackageManager.GET_ACTIVITIES);
        declared = info.activities;
      } catch (PackageManager.NameNotFoundException e) {
        return false;
      }
      if (declared == null) {
        return false;
      }
      // A name must equal ActivityInfo.name exactly, and that holds the fully qualified class
      // name, so a short class name without its package never matches.
      for (String name : names) {
        for (ActivityInfo activityInfo : declared) {
          if (activityInfo.name.equals(name)) {
            return true;
          }
        }
      }
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout has to be in place before findViewById below, or the toolbar lookup finds
    // nothing.
    setContentView();
    // The default isToolbarEnabled() is false, so the action bar is set only by subclasses that
    // override it. A layout without R.id.toolbar is skipped without error.
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
      }
    }
  }

  /**
   * Sets the screen's layout; called by onCreate before the toolbar is looked up.
   */
  protected abstract void setContentView();

  /**
   * Shows the string resource as the action bar's title, or as the window title without one.
   */
  protected void setToolbarTitle(int resId) {
    // getSupportActionBar() is null when onCreate installed no toolbar and the theme gives no
    // action bar.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    } else {
      setTitle(resId);
    }
  }

  /**
   * Finishes a subclass's onCreateOptionsMenu after it has inflated its items into menu. The base
   * has no items of its own, so extraItems changes nothing; the result is true to show the menu.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
    return super.onCreateOptionsMenu(menu);
  }

  protected String getActivityTitleForAnalytics() {
    // String.valueOf turns a null title into the text "null" instead of throwing.
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics() {
    // This is the runtime simple name of the concrete subclass, not of AndromoActivity.
    return getClass().getSimpleName();
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The empty default makes ParentChecker.check return false for activities that declare no
   * parents.
   */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return false;
  }

  /**
   * Hook for loading ads after the screen is shown. The base starts no delayed load.
   */
  public void onDelayedAdLoad() {
  }

  /**
   * Hook for the colours of a toolbar swatch (-1 = none). The base has no swatch to report.
   */
  protected void onToolbarSwatchReady(int titleColor, int color) {
  }
}
