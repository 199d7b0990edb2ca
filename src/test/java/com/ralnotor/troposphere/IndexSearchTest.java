/*
 * Robolectric tests of the action bar search when the config's search provider is switched from
 * elasticsearch to index. setUp rewrites the config through StandInServer before each test starts
 * the app. tearDown destroys the app and resets the server, so the next test sees the unedited
 * config. open focuses the search field and waits for five list entries. rows then types a query
 * and joins the remaining items with '|', so one string equality checks both which titles are left
 * and their order.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The action bar's search served by the index search provider (config "search_provider": "index"). */
@RunWith(RobolectricTestRunner.class)
public class IndexSearchTest {

    @Before
    public void setUp() {
        // This runs before each test's App.start, so the app that starts afterwards reads the
        // index provider.
        StandInServer.editConfig("\"search_provider\": \"elasticsearch\"", "\"search_provider\": \"index\"");
    }

    @After
    public void tearDown() {
        App.destroy();
        // The app is destroyed before the reset, so no running activity is left holding the edited
        // config.
        StandInServer.reset();
    }

    /** Opens the search and waits until it lists the whole index. */
    static ListView open(TroposphereActivity activity) {
        View pill = activity.findViewById(R.id.collapsed_bar);
        EditText field = activity.findViewById(R.id.search_view);
        // The condition may run many times. It clicks the pill only while the pill is shown and
        // the field lacks focus, so it stops clicking once focus arrives. The wait also needs the
        // results container to exist.
        App.drawUntil(activity, () -> {
            if (pill.isShown() && !field.hasFocus()) {
                pill.performClick();
            }
            return field.hasFocus() && activity.findViewById(R.id.results) != null;
        });
        // The results id names a container whose first child is the ListView, hence the ViewGroup
        // cast and getChildAt(0).
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.results)).getChildAt(0);
        // Five is the count with no text typed; each test narrows from there.
        App.drawUntil(activity, () -> list.getCount() == 5);
        return list;
    }

    /**
     * Items are read straight after setText with no wait, so the assertion holds only if the
     * filter has already changed the list's count by then. Each item's toString is followed by
     * '|', so "Guide|" means exactly one row, and no rows gives an empty string.
     */
    static String rows(TroposphereActivity activity, ListView list, String text) {
        ((EditText) activity.findViewById(R.id.search_view)).setText(text);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(list.getItemAtPosition(i)).append('|');
        }
        return rows.toString();
    }

    @Test
    public void typedTextNarrowsTheIndexAndARowOpensItsPage() throws Exception {
        TroposphereActivity activity = App.start().get();
        ListView list = open(activity);
        assertEquals("Guide|", rows(activity, list, "gu"));
        // Position 0 is the only row left, Guide.
        list.performItemClick(null, 0, 0);
        ActionBarTest.waitForPage(activity, "guide.html", "Guide");
        App.drawUntil(activity, () -> !list.isShown());
    }

    @Test
    public void tapBelowTheRowsClosesTheSearch() throws Exception {
        TroposphereActivity activity = App.start().get();
        ListView list = open(activity);
        assertEquals("About|Aspirin|", rows(activity, list, "A"));
        // This waits until layout shows exactly the two rows and the list is taller than the
        // second row's bottom. Then y = height - 1 falls in empty space below both rows.
        App.drawUntil(activity, () -> list.getChildCount() == 2 && list.getHeight() > list.getChildAt(1).getBottom());
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same instant and point (x 10, one pixel above the list's bottom)
        // make a tap on the empty area, not on a row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, list.getHeight() - 1, 0));
        // Closing brings back the collapsed pill, and home.html stays the shown page.
        App.drawUntil(activity, () -> !list.isShown() && activity.findViewById(R.id.collapsed_bar).isShown());
        ActionBarTest.waitForPage(activity, "home.html", "Home");
    }
}
