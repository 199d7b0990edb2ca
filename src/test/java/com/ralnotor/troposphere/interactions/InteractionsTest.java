package com.ralnotor.troposphere.interactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.App;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.AppStoreTest;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interactions.views.InteractionsTextView;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InteractionsTest {

    /**
     * The search box adapter's row count once a committed pick clears the filter; add() waits for
     * it so that the next typing starts from the full list.
     */
    private static final int DRUGS_IN_DATABASE = 5;
    private TroposphereActivity activity;
    private InteractionsController controller;
    private View page;
    private InteractionsTextView search;
    private ListView list;

    /** Starts the app and follows a link from its first page to the interactions database. */
    private void open() throws Exception {
        // get() blocks until the started activity is available.
        activity = App.start().get();
        ViewGroup content = activity.findViewById(com.ralnotor.troposphere.R.id.content);
        ((Controller) content.getChildAt(0).getContext()).processUrl(StandInServer.URL + "trsc/4.1/interactions/interactions.inx");
        // Both conditions are needed: the context check alone could pass before the list is laid
        // out, and reading the fields earlier would capture the previous page.
        App.waitUntil(() -> content.getChildAt(0).getContext() instanceof InteractionsController
                && content.getChildAt(0).findViewById(R.id.list_parent).isShown());
        page = content.getChildAt(0);
        controller = (InteractionsController) page.getContext();
        search = page.findViewById(R.id.searchView);
        list = page.findViewById(R.id.drugs);
    }

    /**
     * A page still sliding in when a test ends would finish in the next test and remove this
     * test's views there, with the suggestions popup still open.
     */
    @After
    public void finishTheJump() throws Exception {
        NavigationManager manager = App.navigation(activity);
        App.drawUntil(activity, () -> !manager.isJumping());
        App.destroy();
    }

    /** The suggestions shown, as their rows read. */
    private List<String> suggestions() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < search.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, which is read as a TextView.
            rows.add(((TextView) search.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /** Types, picks the drug from the suggestions, then waits until the box's list is back to all drugs. */
    private void add(String typed, String drug) {
        search.setText(typed);
        App.waitUntil(() -> search.isPopupShowing() && suggestions().contains(drug));
        // Runs the main-looper work due within the next 100 ms before the pick is committed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The position is the drug's row index among the shown suggestions; for example, "asp"
        // showing only ASPIRIN gives position 0.
        search.onCommitCompletion(new CompletionInfo(0, suggestions().indexOf(drug), null));
        App.waitUntil(() -> search.getAdapter().getCount() == DRUGS_IN_DATABASE);
    }

    /** The text of the result row under the drugs, once there is one. */
    private String result() {
        ListAdapter adapter = list.getAdapter();
        int last = adapter.getCount() - 1;
        // The result row is told apart by item view type 1 in the last position. An empty list
        // (last is -1) or a drug row in last place gives null, so waitForResult keeps polling.
        return last < 0 || adapter.getItemViewType(last) != 1 ? null : ((TextView) adapter.getView(last, null, list)).getText().toString();
    }

    private void waitForResult(String text) {
        // Comparing from the expected text keeps a null result from throwing.
        App.waitUntil(() -> text.equals(result()));
    }

    @Test
    public void typingFindsDrugsByNamePrefix() throws Exception {
        open();
        search.setText("a");
        // Acetaminophen, Acetylsalicylic acid, Advil, Aspirin: one row per drug, sorted by name.
        App.waitUntil(() -> search.isPopupShowing() && suggestions().size() == 3);
        // Rows read the drug's name in capitals, not the alias that matched the prefix.
        assertEquals(List.of("ASPIRIN", "IBUPROFEN", "PARACETAMOL"), suggestions());
    }

    @Test
    public void twoDrugsCountTheirInteractions() throws Exception {
        open();
        add("asp", "ASPIRIN");
        // "coum" reaching WARFARIN shows that a prefix of a name other than the drug's own also
        // finds it.
        add("coum", "WARFARIN");
        waitForResult("View 2 interactions");
    }

    @Test
    public void aThirdDrugAddsItsInteractions() throws Exception {
        open();
        add("asp", "ASPIRIN");
        add("war", "WARFARIN");
        add("lis", "LISINOPRIL");
        waitForResult("View 3 interactions");
        // Drug rows come out sorted and in mixed case whatever the order of adding (Aspirin,
        // Warfarin, Lisinopril in, Aspirin, Lisinopril, Warfarin out), and the result row comes
        // last.
        assertEquals("Aspirin\nLisinopril\nWarfarin\nView 3 interactions\n", App.text(list));
    }

    /** A drug added while the first one's count is still out, then a drag on the list. */
    @Test
    public void aDrugAddedBeforeTheCountArrivesKeepsTheListWhole() throws Exception {
        open();
        List<Runnable> counts = new ArrayList<>();
        // AsyncTasks handed to the executor are only collected, so the count for the first drug is
        // still pending while the second drug is added and the list is dragged.
        ShadowPausedAsyncTask.overrideExecutor(counts::add);
        add("asp", "ASPIRIN");
        add("war", "WARFARIN");
        long now = SystemClock.uptimeMillis();
        // A down at y 10 and then a move to y 100 at the same time make a 90 px drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 100, 0));
        // Only now do the held tasks run, on the real pool, after the list has already changed.
        counts.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitForResult("View 2 interactions");
    }

    @Test
    public void removingADrugRecounts() throws Exception {
        open();
        add("asp", "ASPIRIN");
        add("war", "WARFARIN");
        add("lis", "LISINOPRIL");
        waitForResult("View 3 interactions");
        // Row 2 is Warfarin, the third drug in sorted order.
        list.getAdapter().getView(2, null, list).findViewById(R.id.delete).performClick();
        // The count reads in the singular for one interaction.
        waitForResult("View 1 interaction");
        // Two drugs and the result row make three rows.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void drugsOfOneGroupWithNoInteractionCountNone() throws Exception {
        open();
        add("asp", "ASPIRIN");
        add("adv", "IBUPROFEN");
        waitForResult("No interactions found");
        // Row 2 is the result row after two drugs; with nothing to show, it cannot be clicked.
        assertFalse(list.getAdapter().isEnabled(2));
    }

    @Test
    public void clearEmptiesTheList() throws Exception {
        open();
        add("asp", "ASPIRIN");
        add("war", "WARFARIN");
        waitForResult("View 2 interactions");
        // With drugs in the list, the result button empties it.
        page.findViewById(R.id.result_button).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(list.isShown());
        assertTrue(page.findViewById(R.id.instructions).isShown());
    }

    /** The links of the result page's html view, href to text, in order. */
    private Map<String, String> links() {
        Map<String, String> links = new LinkedHashMap<>();
        // Each match captures an href and the text up to the next '<'. The map keeps page order,
        // and a repeated href keeps only its last text.
        Matcher link = Pattern.compile("href=\"([^\"]*)\">([^<]*)<").matcher(AppStoreTest.html(controller.getView().findViewById(R.id.html)));
        while (link.find()) {
            links.put(link.group(1), link.group(2));
        }
        return links;
    }

    @Test
    public void theResultPageListsTheInteractionsAndOpensOne() throws Exception {
        open();
        add("adv", "IBUPROFEN");
        add("war", "WARFARIN");
        add("lis", "LISINOPRIL");
        waitForResult("View 2 interactions");
        // Position 3 is the result row after the three drug rows at 0 to 2.
        list.performItemClick(null, 3, 3);
        // The controller's view is no longer the drug page once the result page has replaced it.
        App.waitUntil(() -> controller.getView() != page && links().size() == 2);
        // The two links read class 1 before class 2.
        assertEquals(List.of("Aspirin, Ibuprofen + Warfarin (class 1)", "Aspirin, Ibuprofen + Lisinopril (class 2)"), new ArrayList<>(links().values()));
        HtmlView html = controller.getView().findViewById(R.id.html);
        // The first link's href is resolved against the page's base URL; a true result means the
        // app handles the link instead of the WebView loading it.
        assertTrue(shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, Utils.realUrl(links().keySet().iterator().next(), html.getBaseUrl())));
        // Opening one interaction puts its id in the base URL fragment, and the page then has a
        // single link.
        App.waitUntil(() -> controller.getBaseUrl().endsWith("#ViewInteraction?id=9002") && links().size() == 1);
        assertEquals(List.of("Aspirin, Ibuprofen + Warfarin (class 1)"), new ArrayList<>(links().values()));
    }
}
