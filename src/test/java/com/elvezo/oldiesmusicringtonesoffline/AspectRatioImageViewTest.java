/*
 * Robolectric tests that build an AspectRatioImageView from attribute sets, give it a bitmap of a
 * chosen size and place it in a view tree. Each test then measures the view with AT_MOST specs and
 * compares the measured size with values worked out by hand.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView sizes itself from its image's aspect ratio and its XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /**
   * JUnit creates a new instance for each test, so each test gets its own activity and content
   * view.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private AspectRatioImageView view(AttributeSet attrs, int imageWidth, int imageHeight) {
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    BitmapDrawable image = new BitmapDrawable(activity.getResources(),
        Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888));
    // Only the image's width-to-height ratio feeds the expected sizes: 2:1 in the first test and
    // 3:2 in the second.
    image.setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
    view.setImageDrawable(image);
    return view;
  }

  /**
   * AT_MOST makes both sizes upper bounds, leaving the view free to measure smaller, as with
   * wrap_content.
   */
  private static void measure(AspectRatioImageView view, int width, int height) {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
  }

  @Test
  public void heightFollowsTheImageWithinItsShareOfTheNamedAncestor() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.adjust, "height")
        .addAttribute(R.attr.relativeTo, "@id/recycler")
        .addAttribute(R.attr.widthRatio, "0.5")
        .build();
    AspectRatioImageView view = view(attrs, 400, 200);
    FrameLayout ancestor = new FrameLayout(activity);
    // The id named by relativeTo sits two levels above the view, so the lookup must walk past the
    // direct parent.
    ancestor.setId(R.id.recycler);
    FrameLayout parent = new FrameLayout(activity);
    ancestor.addView(parent, new FrameLayout.LayoutParams(600, 600));
    parent.addView(view);
    activity.setContentView(ancestor, new FrameLayout.LayoutParams(600, 600));

    measure(view, 600, 600);

    // Half of the ancestor's 600 is 300 wide, so the 2:1 image is 150 high.
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void anAncestorIdFoundNowhereLeavesTheSizesAsTheyAre() {
    // heightRatio would size the view against the recycler, but no view in this tree carries that
    // id.
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.adjust, "height|width")
        .addAttribute(R.attr.relativeTo, "@id/recycler")
        .addAttribute(R.attr.heightRatio, "0.5")
        .build();
    AspectRatioImageView view = view(attrs, 600, 400);
    FrameLayout parent = new FrameLayout(activity);
    parent.addView(view);
    activity.setContentView(parent);

    // The walk reaches the window's root, whose parent is no View, and stops there.
    measure(view, 300, 300);

    // The 3:2 image within a 300 by 300 bound measures 300 wide and 300 × 400 / 600 = 200 high.
    assertEquals(300, view.getMeasuredWidth());
    assertEquals(200, view.getMeasuredHeight());
  }
}
