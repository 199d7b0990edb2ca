/*
 * Builds the drug-interaction search screen: it inflates and styles the layout from Config values
 * and keeps the chosen drugs in the inner InxAdapter. setData parses the cached search data into
 * an InxSearch once, connects the autocomplete text view to it and restores drugs saved in the
 * jump state. getDrug and getDrugCount read the drug vector that setData assigns, so they rely on
 * setData having run. Each add or remove starts an InxCountTask that counts interactions in the
 * background, and the adapter keeps only the newest task's result, matched by timestamp. Tapping
 * the result row sends a fragment URL of the drug ids to the controller, and saveState writes the
 * drugs or the HTML scroll position back into the jump state.
 */
package com.ralnotor.troposphere.interactions.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.interactions.InteractionsController;
import com.ralnotor.troposphere.interactions.R;
import com.ralnotor.troposphere.interactions.proto.Drug;
import com.ralnotor.troposphere.interactions.proto.InxSearch;
import com.ralnotor.troposphere.models.FastVector;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jsonmap.JSONObject;

public class InteractionsView implements InteractionsTextView.DrugProvider {

    public static final String FRAGMENT_SEARCH_INTERACTIONS = "SearchInteractions";
    public static final String FRAGMENT_VIEW_INTERACTIONS = "ViewInteraction";
    private final InteractionsController controller;
    private final IndicatorContainer view;
    private final HtmlView htmlView;
    private final InteractionsTextView textView;
    private final Button clearAllButton;
    private final View focusFixer;
    private InxAdapter mAdapter;
    private InteractionsController.InteractionViewType viewType;
    private InxSearch inxSearch;
    private FastVector drugs;
    /**
     * Each row's delete button carries its Drug as a tag (set in getView), so this one shared
     * listener removes exactly the drug of the row that was tapped.
     */
    private final View.OnClickListener deleteClickListener = v -> mAdapter.remove((Drug) v.getTag());
    private String baseUrl;
    /**
     * Cache of parsed drugs keyed by their index in the drug vector, so each entry is parsed at
     * most once and later lookups return the same instance.
     */
    private final SparseArray<Drug> drugArray = new SparseArray<>();
    /**
     * Jump state from the controller: setData reads "drugs" from it to restore the list, and
     * saveState writes to it.
     */
    private JSONObject mJumpState;

    public InteractionsView(InteractionsController controller) {
        this.controller = controller;
        mJumpState = controller.getJumpState();
        baseUrl = controller.getBaseUrl();
        view = (IndicatorContainer) LayoutInflater.from(controller).inflate(R.layout.interactions, controller.getParentView(), false);
        // The indicator stays up until setData receives the cached data and hides it.
        view.showIndicator();
        htmlView = view.findViewById(R.id.html);
        ListView drugList = view.findViewById(R.id.drugs);
        mAdapter = new InxAdapter();
        drugList.setAdapter(mAdapter);
        clearAllButton = view.findViewById(R.id.result_button);
        clearAllButton.setGravity(Gravity.CENTER);
        focusFixer = view.findViewById(R.id.focusFixer);
        // Posts the notification first, then empties the list, which also brings the instructions
        // back.
        clearAllButton.setOnClickListener(v -> {
            NotificationCenter.postNotification("interactions.clear");
            mAdapter.clear();
        });
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(Config.getString(controller.getAddress("lang.label.instructions")));
        new Font(Config.opt(controller.getAddress("find_interactions_view.instructions_label.android_font"), null), false).setFont(titleView);
        new Font(Config.opt(controller.getAddress("find_interactions_view.clear_all_label.android_font"), (JSONObject) null), false).setFont(clearAllButton);
        clearAllButton.setBackgroundColor(Config.getColor(this.controller.getAddress("find_interactions_view.item_background_color")));
        clearAllButton.setText(Config.getString(this.controller.getAddress("lang.label.clear_all")));
        this.view.setBackgroundColor(Config.getColor(controller.getAddress("find_interactions_view.background_color")));
// list divider
        final int color = Config.getColor(controller.getAddress("find_interactions_view.separator_color"));
        drugList.setDivider(new ColorDrawable(color));
        drugList.setDividerHeight(Utils.dp2px(1));
        TextView descriptionView = view.findViewById(R.id.description);
        descriptionView.setText(Config.getString(controller.getAddress("lang.text.instructions")));
        new Font(Config.opt(controller.getAddress("find_interactions_view.instructions_content.android_font"), (JSONObject) null), false).setFont(descriptionView);
        view.findViewById(R.id.search_parent).setBackgroundColor(Config.getColor(controller.getAddress("search_bar_background_color")));
        textView = view.findViewById(R.id.searchView);
        textView.setFont(new Font(Config.opt(controller.getAddress("search_drugs_view.drug_name_label.android_font"), (JSONObject) null), false));
        textView.setItemBackgroundColor(Config.getColor(controller.getAddress("search_drugs_view.item_background_color")));
        textView.setHint(Config.getString(controller.getAddress("lang.label.add_drugs")));
        showInstructions();
        // Picking a suggestion adds the drug and reports its name. Completion is blocked before
        // the text is cleared, then focus moves to focusFixer and the keyboard is hidden.
        textView.setOnItemClickListener((parent, itemView, position, id) -> {
            Drug item = (Drug) parent.getItemAtPosition(position);
            mAdapter.addDrug(item);
            NotificationCenter.postNotification("interactions.add_drug", "interaction_drug", item.getName());
            textView.setBlockCompletion(true);
            textView.setText("");
            focusFixer.requestFocus();
            InputMethodManager imm = (InputMethodManager) controller.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        });
        // Only the trailing result row, at position drugs.size(), starts a search; taps on drug
        // rows are ignored here.
        drugList.setOnItemClickListener((parent, itemView, position, id) -> {
            if (position == mAdapter.drugs.size()) {
                search();
            }
        });
    }

    private void hideInstructions() {
        view.findViewById(R.id.instructions).setVisibility(View.GONE);
        view.findViewById(R.id.drugs).setVisibility(View.VISIBLE);
        clearAllButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds "#SearchInteractions?ids=" followed by the encoded drug ids joined with '|', in the
     * adapter's alphabetical order. For ids 12 and 40 the raw list is "12|40" before encoding.
     * With no drugs it returns without navigating.
     */
    private void search() {
        final int numberOfDrugs = mAdapter.getDrugCount();
        if (numberOfDrugs == 0) {
            return;
        }
        String componentList = "#" + FRAGMENT_SEARCH_INTERACTIONS + "?ids=";
        final StringBuilder label = new StringBuilder();
        final StringBuilder ids = new StringBuilder();
        // False only before the first drug, so separators go between entries and never lead.
        boolean appendPlus = false;
        for (int i = 0; i < numberOfDrugs; i += 1) {
            if (appendPlus) {
                ids.append('|');
                label.append(" + ");
            } else {
                appendPlus = true;
            }
            final String name = mAdapter.getDrugName(i);
            ids.append(mAdapter.getDrugId(i));
            // A '+' inside a name becomes '_' so that " + " in the label only separates drugs,
            // e.g. "Aspirin + Warfarin".
            label.append(name.replace('+', '_'));
        }
        componentList += Utils.encode(ids.toString());
        NotificationCenter.postNotification("interactions.find_interactions", "interaction_drug_list", label.toString());
        controller.processUrl(baseUrl + componentList);
    }

    private void showInstructions() {
        view.findViewById(R.id.instructions).setVisibility(View.VISIBLE);
        view.findViewById(R.id.drugs).setVisibility(View.GONE);
        clearAllButton.setVisibility(View.GONE);
    }

    /**
     * Parses the entry at this index from the drug vector on first use, stamps the index into it
     * as its id and caches it. On IOException nothing is cached and null is returned, so a later
     * call tries again.
     */
    @Override
    public Drug getDrug(int ix) {
        Drug drug = drugArray.get(ix);
        if (drug == null) {
            try {
                byte[] data = drugs.getEntry(ix);
                drug = Drug.Companion.parseFrom(data);
                drug.setId(ix);
                drugArray.put(ix, drug);
            } catch (IOException e) {
                // Do nothing
            }
        }
        return drug;
    }

    /**
     * Counts every searchable drug in the loaded data, not just the selected ones.
     */
    @Override
    public int getDrugCount() {
        return drugs.getCount();
    }

    public HtmlView getHtmlView() {
        return htmlView;
    }

    public InxSearch getInxSearch() {
        return inxSearch;
    }

    public View getView() {
        return view;
    }

    /**
     * Does nothing until both a jump state and a view type exist. The drug view stores the
     * selected drug ids under "drugs" (ids, not indices), and only when at least one is selected.
     * Other view types store the HTML scroll offset, only when it is above zero.
     */
    public void saveState() {
        if (mJumpState == null || viewType == null) {
            return;
        }
        switch (viewType) {
            case DRUGS:
                if (mAdapter != null) {
                    int drugCount = mAdapter.getDrugCount();
                    if (drugCount > 0) {
                        int[] drugIds = new int[drugCount];
                        for (int i = 0; i < drugCount; i += 1) {
                            drugIds[i] = mAdapter.getDrugId(i);
                        }
                        mJumpState.put("drugs", drugIds);
                    }
                }
                break;
            default:
                int scrollY = htmlView.getScrollY();
                if (scrollY > 0) {
                    mJumpState.put("html_scroll", scrollY);
                }
                break;
        }
    }

    /**
     * Runs its body once: after inxSearch is set, later calls return at once and the first data
     * stays in place.
     */
    public void setData(final CacheResponse cacheResponse) {
        if (inxSearch != null) {
            return;
        }
        view.hideIndicator();
        inxSearch = new InxSearch(cacheResponse.getData());
        drugs = inxSearch.getDrugs();
        textView.setDrugProvider(inxSearch.getNames(), this);
        // The int[] cast matches what saveState stores. Each saved value is a drug id, which
        // findDrugIx turns back into an index for getDrug.
        int[] drugIds = (int[]) mJumpState.get("drugs");
        if (drugIds != null) {
            for (int id : drugIds) {
                int drugIx = inxSearch.findDrugIx(id);
                mAdapter.addDrug(getDrug(drugIx));
            }
        }
        if (viewType == InteractionsController.InteractionViewType.DRUGS) {
            view.findViewById(R.id.list_parent).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any type other than DRUGS shows the HTML view; this method never hides it again.
     */
    public void setViewType(InteractionsController.InteractionViewType type) {
        viewType = type;
        if (viewType != InteractionsController.InteractionViewType.DRUGS) {
            htmlView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adapter over the selected drugs, kept sorted by name, plus one trailing result row that
     * shows the interaction count and starts a search when tapped. It also serves as its own
     * comparator for that sort.
     */
    private class InxAdapter extends BaseAdapter implements Comparator<Drug> {

        private final ArrayList<Drug> drugs = new ArrayList<>();
        private final Font tradeFont = new Font(Config.opt(controller.getAddress("find_interactions_view.trade_name_label.android_font"), (JSONObject) null), false);
        private final int backgroundColor = Config.getColor(controller.getAddress("find_interactions_view.item_background_color"));
        private String inxCount;
        private boolean inxEnabled;
        /**
         * Rows reported to the list. After addDrug it equals the number of drugs, hiding the
         * result row until a count arrives. setInxCount, and remove when drugs remain, add one for
         * the result row, and clear sets it to zero.
         */
        private int count;
        /**
         * Start time of the newest count request; setInxCount drops results that carry any other
         * time.
         */
        private long timestamp;
        private InxCountTask inxCountTask;

        InxAdapter() {
        }

        /**
         * Cancels the previous task and starts a new one on an array copy of the list, so later
         * edits do not change the set being counted.
         */
        private void refreshCount() {
            timestamp = System.currentTimeMillis();
            if (inxCountTask != null) {
                inxCountTask.cancel(true);
            }
            inxCountTask = new InxCountTask();
            inxCountTask.setTimestamp(timestamp);
            Drug[] da = new Drug[drugs.size()];
            drugs.toArray(da);
            inxCountTask.execute(da);
        }

        /* package */
        void addDrug(Drug drug) {
            // The first drug swaps the instructions for the list. An empty list can be neither
            // full nor holding a duplicate, so this happens only when a drug is actually added.
            if (drugs.size() == 0) {
                hideInstructions();
            }
            // At most 100 drugs can be selected; further adds are ignored without feedback.
            if (drugs.size() >= 100) {
                return;
            }
            // A drug already in the list, by equals, is not added twice.
            if (drugs.contains(drug)) {
                return;
            }
            drugs.add(drug);
            // Sorting after each insert keeps the indices used by getDrugId, getDrugName and the
            // search URL in name order.
            Collections.sort(drugs, this);
            count = drugs.size();
            notifyDataSetChanged();
            // Restores the clear-all label and enables the button, undoing what remove does when
            // the list empties.
            clearAllButton.setText(Config.getString(controller.getAddress("lang.label.clear_all")));
            clearAllButton.setEnabled(true);
            refreshCount();
        }

        /**
         * The result row can be disabled, so not every item is enabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /* package */
        void clear() {
            drugs.clear();
            count = 0;
            notifyDataSetChanged();
            showInstructions();
        }

        @Override
        public int compare(Drug first, Drug second) {
            return first.getName().compareToIgnoreCase(second.getName());
        }

        @Override
        public int getCount() {
            return count;
        }

        /* package */
        int getDrugCount() {
            return drugs.size();
        }

        /* package */
        int getDrugId(int ix) {
            Drug drug = drugs.get(ix);
            return drug.getDrugId();
        }

        /* package */
        String getDrugName(int ix) {
            return drugs.get(ix).getName();
        }

        @Override
        public Object getItem(int ix) {
            return drugs.get(ix);
        }

        /**
         * A drug row returns the id set in getDrug. The result row returns Integer.MAX_VALUE so it
         * has its own stable id.
         */
        @Override
        public long getItemId(int ix) {
            if (ix < drugs.size()) {
                Drug drug = drugs.get(ix);
                return drug.getId();
            }
            return Integer.MAX_VALUE;
        }

        /**
         * Type 0 is a drug row and type 1 is the result row, which sits at position drugs.size().
         */
        @Override
        public int getItemViewType(int position) {
            return position < drugs.size() ? 0 : 1;
        }

        @Override
        public View getView(int ix, View v, ViewGroup parent) {
            // The result row is built in code the first time and reused afterwards; each bind
            // refreshes only its enabled state and its text.
            if (getItemViewType(ix) == 1) {
                TextView textView;
                if (v == null) {
                    int padding = Utils.dp2px(10);
                    v = textView = new TextView(controller);
                    textView.setPadding(padding, padding, padding, padding);
                    new Font(Config.opt(controller.getAddress("find_interactions_view.result_info.android_font"), (JSONObject) null), false).setFont(textView);
                    v.setBackgroundColor(Config.getColor(controller.getAddress("find_interactions_view.result_info.background_color")));
// Set result icon
                    textView.setCompoundDrawablesWithIntrinsicBounds(controller.getDrawable("resultIcon"), null, null, null);
                }
                v.setEnabled(inxEnabled);
                textView = (TextView) v;
                textView.setText(inxCount);
                return v;
            }
            // Drug rows are inflated once and reuse their ViewHolder. The delete tag is reset on
            // every bind because recycled rows can show a different drug.
            ViewHolder vh;
            if (v == null) {
                v = LayoutInflater.from(controller).inflate(R.layout.interactions_item, parent, false);
                vh = new ViewHolder(v);
                v.setTag(vh);
                v.setBackgroundColor(backgroundColor);
            } else {
                vh = (ViewHolder) v.getTag();
            }
            Drug drug = drugs.get(ix);
            String name = drug.getName();
            vh.delete.setTag(drug);
            vh.tradeName.setText(name);
            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int ix) {
            // Drug rows are always enabled; the result row is enabled only when the last count was
            // above zero.
            return ix < drugs.size() || inxEnabled;
        }

        /* package */
        void remove(Drug drug) {
            drugs.remove(drug);
            if (drugs.size() == 0) {
                showInstructions();
            }
            count = drugs.size();
            if (count > 0) {
                count += 1;
                refreshCount();
            } else {
                clearAllButton.setText(Config.getString(controller.getAddress("lang.label.no_results")));
                clearAllButton.setEnabled(false);
            }
            notifyDataSetChanged();
        }

        /* package */
        void setInxCount(Integer result, long taskTimestamp) {
            if (taskTimestamp != timestamp) {
                return;
            }
            inxCountTask = null;
            if (result == 0) {
                inxCount = Config.getString(controller.getAddress("lang.label.no_results"));
                inxEnabled = false;
            } else {
                inxCount = String.format(Config.getString(controller.getAddress("lang.label.view_interactions")), result, result == 1 ? "" : "s");
                inxEnabled = true;
            }
            // Drug rows plus the result row, which now has text to show.
            count = drugs != null ? 1 + drugs.size() : 0;
            notifyDataSetChanged();
        }

        /**
         * Looks up a row's views once per inflated row and sets their font, delete icon and shared
         * delete listener.
         */
        private class ViewHolder {

            TextView tradeName;

            ImageButton delete;

            ViewHolder(View view) {
                tradeName = view.findViewById(R.id.trade_name);
                tradeFont.setFont(tradeName);
                delete = view.findViewById(R.id.delete);
                delete.setImageDrawable(controller.getDrawable("deleteIcon"));
                delete.setOnClickListener(deleteClickListener);
            }
        }
    }

    /**
     * Counts the interactions among the snapshot of drugs on a background thread; an IOException
     * is logged and counted as 0, which shows the no-results text. onPostExecute hands the result
     * and this task's timestamp back to the adapter on the main thread.
     */
    private class InxCountTask extends AsyncTask<Drug, Void, Integer> {

        private long timestamp;

        @Override
        protected Integer doInBackground(Drug... drugs) {
            try {
                return inxSearch.getInteractionCount(drugs);
            } catch (IOException e) {
                TropoLogger.e(controller.getTag(), e, "Bad inx");
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            mAdapter.setInxCount(result, timestamp);
        }

        /**
         * Must be called before execute so that the result reports the timestamp of the request
         * that started it.
         */
        void setTimestamp(long time) {
            timestamp = time;
        }
    }
}
