/*
 * Robolectric tests of the action bar search with the default provider. open clicks the collapsed
 * pill until the field has focus and the error view exists. search types a query, fires the IME
 * search action and waits until either the results list or the error text is shown. rows builds
 * each adapter row with getView and collects every TextView's text depth first, one per line,
 * ending each row with '|'. One string thus holds section headers, titles, dates and the Show more
 * row in order, and position finds a row by how its text starts, for item clicks. Only App.destroy
 * runs after each test.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Taps the collapsed search field on the home page and waits until it has the focus. */
    static EditText open(TroposphereActivity activity) {
        View pill = activity.findViewById(R.id.collapsed_bar);
        EditText field = activity.findViewById(R.id.search_view);
        App.drawUntil(activity, () -> {
            if (pill.isShown() && !field.hasFocus()) {
                pill.performClick();
            }
            // The error view's presence is taken as the sign that the expanded search layout is in
            // place; search later finds the list beside it.
            return field.hasFocus() && activity.findViewById(R.id.error) != null;
        });
        return field;
    }

    /** Types the text, runs the IME action and waits for the list or the error text. */
    static ListView search(TroposphereActivity activity, EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View error = activity.findViewById(R.id.error);
        // The list is looked up from the error view's parent, so it is the list next to that error
        // view.
        ListView list = ((View) error.getParent()).findViewById(R.id.results);
        // Either outcome ends the wait, so a search with no hits still returns a list, just not a
        // shown one.
        App.drawUntil(activity, () -> list.isShown() || error.isShown());
        return list;
    }

    /** The texts of the list's rows, each row's ended by "|". */
    static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Calling getView for each position reads every row, including rows not laid out on
            // screen.
            texts(list.getAdapter().getView(i, null, list), text);
            text.append('|');
        }
        return text.toString();
    }

    /**
     * A TextView adds its text and a newline, then a ViewGroup's children follow in order. For
     * example, a row with title Aspirin and date 2024-01-10 gives "Aspirin\n2024-01-10\n".
     */
    static void texts(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), text);
        }
    }

    static int position(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matching is by prefix, so "Migraine" finds the row "Migraine\n2024-01-22\n". rows is
            // rebuilt on every pass of the loop.
            if (rows(list).split("\\|")[i].startsWith(text)) {
                return i;
            }
        }
        // The message carries all rows, to show what was there instead.
        throw new AssertionError(text + " not in " + rows(list));
    }

    @After
    public void tearDown() {
        App.destroy();
    }

    @Test
    public void searchShowsHitsOfSeveralTypes() throws Exception {
        TroposphereActivity activity = App.start().get();
        ListView list = search(activity, open(activity), "pain");
        // Headers such as DRUGS are rows too, and Show more follows the three drug hits shown
        // first.
        assertEquals("DRUGS\n|Aspirin\n2024-01-10\n|Ibuprofen\n2024-02-03\n|Paracetamol\n2024-02-17\n|Show more\n|"
                + "CONDITIONS\n|Migraine\n2024-01-22\n|Back pain\n2024-02-09\n|", rows(list));
    }

    @Test
    public void showMoreAppendsTheNextRows() throws Exception {
        TroposphereActivity activity = App.start().get();
        ListView list = search(activity, open(activity), "pain");
        list.performItemClick(null, position(list, "Show more"), 0);
        // This waits for the added rows. Naproxen and Codeine then come before CONDITIONS, so the
        // new hits join the drug section rather than the end of the list.
        App.drawUntil(activity, () -> rows(list).contains("Codeine"));
        assertTrue(rows(list), rows(list).startsWith("DRUGS\n|Aspirin\n2024-01-10\n|Ibuprofen\n2024-02-03\n|"
                + "Paracetamol\n2024-02-17\n|Naproxen\n2024-03-05\n|Codeine\n2024-03-21\n|CONDITIONS\n|"));
    }

    @Test
    public void suggestionFillsTheFieldAndSearches() throws Exception {
        TroposphereActivity activity = App.start().get();
        EditText field = open(activity);
        // Typing without the IME action only brings up suggestion chips.
        field.setText("asp");
        ViewGroup chips = activity.findViewById(R.id.autosuggest);
        App.drawUntil(activity, () -> chips.isShown() && chips.getChildCount() == 2);
        assertEquals("Aspirin", ((TextView) chips.getChildAt(0)).getText().toString());
        // Clicking the first chip sets the field to its text and runs the search. The four rows
        // are two headers and two hits.
        chips.getChildAt(0).performClick();
        ListView list = ((View) activity.findViewById(R.id.error).getParent()).findViewById(R.id.results);
        App.drawUntil(activity, () -> list.isShown() && list.getCount() == 4);
        assertEquals("Aspirin", field.getText().toString());
        assertEquals("DRUGS\n|Aspirin\n2024-01-10\n|NEWS\n|Aspirin and the heart\n2024-04-18\n|", rows(list));
    }

    @Test
    public void rowOpensItsPageAndSearchCloses() throws Exception {
        TroposphereActivity activity = App.start().get();
        ListView list = search(activity, open(activity), "pain");
        list.performItemClick(null, position(list, "Migraine"), 0);
        // The error view being gone means the search has closed.
        App.drawUntil(activity, () -> App.screenText(activity).contains("page http://127.0.0.1/trsc/4.1/doc?id=migraine")
                && activity.findViewById(R.id.error) == null);
        assertEquals("Migraine", ActionBarTest.toolbar(activity).getTitle());
    }

    @Test
    public void searchWithoutHitsShowsTheErrorText() throws Exception {
        TroposphereActivity activity = App.start().get();
        search(activity, open(activity), "zzz");
        TextView error = activity.findViewById(R.id.error);
        assertEquals("No Search Results", error.getText().toString());
    }

    @Test
    public void searchOpensAgainAfterBackClosesIt() throws Exception {
        TroposphereActivity activity = App.start().get();
        search(activity, open(activity), "pain");
        activity.onBackPressed();
        // After back, the expanded search views are gone and the pill is shown, so open can expand
        // the search again.
        App.drawUntil(activity, () -> activity.findViewById(R.id.error) == null
                && activity.findViewById(R.id.collapsed_bar).isShown());
        ListView list = search(activity, open(activity), "fever");
        // The second query's rows replace the first query's rows.
        assertEquals("DRUGS\n|Aspirin\n2024-01-10\n|Ibuprofen\n2024-02-03\n|Paracetamol\n2024-02-17\n|", rows(list));
    }
}
