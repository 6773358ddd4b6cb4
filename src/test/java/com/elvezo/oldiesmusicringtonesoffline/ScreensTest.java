/*
 * Opens two launcher screens under Robolectric and waits through ServiceHost until each list has
 * rows. It prints each screen's action bar title and every row. It then checks the title against
 * its string resource and the rows against the screen's track-title array when one is given. A
 * titles id of 0 means there is no array to compare, so only a non-empty list is required.
 * TrackInfoTest also uses the static rows helper to read what a list shows.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opens each launcher screen with the real services and prints its title and rows. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  @Test
  public void eachScreenOpensWithItsTitleAndTracks() {
    // The host is built before any activity so that AudioService's binder is already registered
    // when a screen binds to it; its constructor also resets the shared LocalBroadcastManager.
    ServiceHost host = new ServiceHost(AudioService.class);
    check(host, Audio372141.class, R.string.Audio372141_activity_title, R.array.Audio372141_track_titles);
    // Passing 0 as titlesId makes check skip the per-row title comparison and only require some
    // rows.
    check(host, Audio372144.class, R.string.Audio372144_activity_title, 0);
  }

  private void check(ServiceHost host, Class<? extends AppCompatActivity> screen, int titleId, int titlesId) {
    AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    // The adapter fills asynchronously from service work, so waitFor delivers started intents and
    // idles the loopers until the list has an item; it gives up after about ten seconds.
    assertTrue(host.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0));
    List<String> rows = rows(recycler);
    String title = String.valueOf(activity.getSupportActionBar().getTitle());
    System.out.println(screen.getSimpleName() + ": " + title);
    for (String row : rows) {
      System.out.println("  " + row);
    }
    assertEquals(activity.getString(titleId), title);
    if (titlesId != 0) {
      String[] titles = activity.getResources().getStringArray(titlesId);
      assertEquals(titles.length, rows.size());
      for (int i = 0; i < titles.length; i++) {
        // This uses startsWith because a row's text joins all its text views with " | " and the
        // title is only the first part, as in "Title | description".
        assertTrue(rows.get(i).startsWith(titles[i]));
      }
    } else {
      assertTrue(rows.size() > 0);
    }
  }

  /** The text of each row that the list shows, its text views joined by " | ". */
  static List<String> rows(RecyclerView recycler) {
    // A RecyclerView creates child views only when laid out, so it gets a fixed 480 by 4000 pixel
    // layout here; rows beyond that height get no child view and are left out of the result.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 4000);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < recycler.getChildCount(); i++) {
      rows.add(text(recycler.getChildAt(i)));
    }
    return rows;
  }

  /**
   * Depth first: a TextView gives its text, a ViewGroup joins its children's non-empty texts with
   * " | ", and any other view gives "". A row holding "A", an empty text and "B" gives "A | B".
   */
  private static String text(View view) {
    if (view instanceof TextView) {
      return ((TextView) view).getText().toString();
    }
    StringBuilder text = new StringBuilder();
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        String part = text(group.getChildAt(i));
        if (!part.isEmpty()) {
          text.append(text.length() > 0 ? " | " : "").append(part);
        }
      }
    }
    return text.toString();
  }
}
