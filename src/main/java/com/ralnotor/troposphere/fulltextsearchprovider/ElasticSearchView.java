/*
 * Shows full-text search results, auto-suggestions and errors inside an inflated layout, drawing
 * every size, font and color from Config through addresses the controller supplies. The
 * constructor casts the context to the controller and inflates the layout, then init() fills the
 * shared searchSettings object and calls requestsCompleted(), which installs the list background,
 * sets up the error view and binds the results ListView to the singleton search model.
 * showSearchItems() adds a header, a block of result rows and an optional show-more item for each
 * search type, and showMoreItems() appends later pages into that same block. showAutoSuggest()
 * builds clickable suggestion rows that start a new search, so setEditText() must be called before
 * any suggestion is clicked.
 */
package com.ralnotor.troposphere.fulltextsearchprovider;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.core.controllers.ElasticSearchProviderController;
import com.ralnotor.troposphere.elasticsearchprovider.R;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchHeaderItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchResultItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class ElasticSearchView extends LinearLayout
{


    /**
     * Shared singleton from ClinadMenuSearchModel.getInstance(); it is the adapter of the results
     * list, and every show and clear method here edits it and then rebuilds or clears it.
     */
    public ClinadMenuSearchModel searchModel;
    /**
     * The hosting context, cast in the constructor; it resolves config addresses, supplies
     * drawables, receives list item clicks and runs searches.
     */
    private ElasticSearchProviderController controller;
    private TextView errorView;
    private final IndicatorContainer indicator;
    private ListView results;
    /**
     * Built once per init() and handed to every header, result and show-more item, so items read
     * their sizes and fonts from it rather than from Config.
     */
    private JSONObject searchSettings;
    private final String showMoreLabel;
    private final String noSearchResultsLabel;
    /**
     * Null until setEditText() is called; the suggestion click handler writes the chosen term into
     * it.
     */
    private EditText editText;
    private LinearLayout autosuggests;
    private View autoSuggestScroll;
    private Font autosuggestFont;
    private int autosuggestLabelLeftMargin;
    private int autosuggestLabelRightMargin;
    private View separator;
    /**
     * Config flag passed to each header item; it defaults to false when the address is absent.
     */
    private boolean capitalize;

    public ElasticSearchView(Context context)
    {
        super(context);
        // A context that is not an ElasticSearchProviderController makes this cast throw
        // ClassCastException, so the view can only be created by that controller.
        controller = (ElasticSearchProviderController) context;

        showMoreLabel = Config.getString(controller.getAddress("lang.label.show_more"));
        noSearchResultsLabel = "No Search Results";

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout's children to this LinearLayout,
        // which is why the findViewById calls below and in requestsCompleted() find them.
        inflater.inflate(R.layout.full_text_search, this);

        indicator = (IndicatorContainer) findViewById(R.id.indicator);
        autosuggests = (LinearLayout) findViewById(R.id.autosuggest);

        autoSuggestScroll = findViewById(R.id.autosuggest_scroll);
        separator = findViewById(R.id.separator);

        // init() must come after inflation because requestsCompleted(), which it calls, looks up
        // the error and results views.
        init();
    }

    // ========================================================================
    // Private Methods
    // ========================================================================

    private ClinadMenuSearchItem createSearchHeader(String label)
    {
        // The icon key is built from the label, so a search type labelled "news" looks up the
        // drawable "icon_news".
        ClinadMenuSearchHeaderItem item = new ClinadMenuSearchHeaderItem(
                getMenuDrawable("header_background"),
                searchSettings, getMenuDrawable("icon_"+label), label, capitalize);
        return item;
    }

    private ClinadMenuSearchItem createSearchItem(JSONObject json)
    {
        // The background comes from "search_bg_list", the key that requestsCompleted() overwrites
        // with a pressed/default StateListDrawable, passed through Utils.copyDrawable for each
        // row.
        ClinadMenuSearchItem item = new ClinadMenuSearchResultItem(Utils.copyDrawable(getMenuDrawable("search_bg_list")),
                searchSettings, json, Config.getInitialUrl(), null);
        return item;
    }

    private Drawable getMenuDrawable(String key)
    {
        return controller.getDrawable(key);
    }

    private void replaceDrawable(String key, Drawable drawable)
    {
        // The drawable is stored into the controller's async state for the key and nothing is
        // returned, so later lookups of the key are expected to go through the controller.
        controller.getAsyncState(key).value = drawable;
    }

    private void setupErrorView()
    {
        errorView = (TextView) findViewById(R.id.error);
        // The configured margins are applied as padding on the error label itself; bottom padding
        // is always zero.
        int left = Config.optSize(controller.getAddress("subviews.search_result.error_message.title.left_margin"));
        int right = Config.optSize(controller.getAddress("subviews.search_result.error_message.title.right_margin"));
        int top = Config.optSize(controller.getAddress("subviews.search_result.error_message.title.top_margin"));
        errorView.setPadding(left, top, right, 0);

        Drawable bgDrawable = getMenuDrawable("search_background");
        Utils.setBackground(errorView, bgDrawable);

        // The alignment may be absent, in which case null is handed to Utils.getGravity.
        String textAlign = Config.opt(controller.getAddress("subviews.search_result.error_message.title.text_align"), null);
        int gravity = Utils.getGravity(textAlign);
        errorView.setGravity(gravity);

        JSONObject errorFontConfig = Config.getJSONObject(controller.getAddress("subviews.search_result.error_message.title.android_font"));
        Font errorLabelFont = new Font(errorFontConfig, false);
        errorLabelFont.setFont(errorView);
    }

    // ========================================================================
    // Public Methods
    // ========================================================================

    public void clear()
    {
        // Unlike clearSearchResults(), this also hides the error label and empties and hides the
        // suggestion strip.
        clearSearchResults();
        separator.setVisibility(View.GONE);

        errorView.setVisibility(View.GONE);
        autosuggests.removeAllViews();
        autoSuggestScroll.setVisibility(View.GONE);
    }

    public void clearSearchResults()
    {
        // Emptying the shared model also empties the list adapter before the list is hidden.
        searchModel.clear();
        separator.setVisibility(View.GONE);

        results.setVisibility(View.GONE);
    }

    public void init()
    {
        capitalize = Config.opt(controller.getAddress("subviews.search_result.header_item.capitalize"), false);

        // populate search setting object
        searchSettings = new JSONObject();

        searchSettings.put("resultItemVerticalPadding" ,Config.optSize(controller.getAddress("subviews.search_result.result_item.vertical_padding")));
        searchSettings.put("resultItemIconWidth", Config.optSize(controller.getAddress("subviews.search_result.result_item.icon.width")));
        searchSettings.put("resultItemIconHeight", Config.optSize(controller.getAddress("subviews.search_result.result_item.icon.height")));
        searchSettings.put("resultItemIconLeftMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.icon.left_margin")));
        searchSettings.put("resultItemIconRightMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.icon.right_margin")));
        searchSettings.put("resultItemIconBorderWidth", Config.optSize(controller.getAddress("subviews.search_result.result_item.icon.border.width")));
        searchSettings.put("resultItemIconBorderColor", Config.optColor(controller.getAddress("subviews.search_result.result_item.icon.border.color"), "#ffffff"));

        searchSettings.put("resultItemLabelLeftMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.label.left_margin")));
        searchSettings.put("resultItemLabelRightMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.label.right_margin")));
        searchSettings.put("resultItemLabelBottomMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.label.bottom_margin")));

        Font resultItemFont = new Font(Config.getJSONObject(controller.getAddress("subviews.search_result.result_item.label.android_font")));
        searchSettings.put("resultItemFont", resultItemFont);
        int resultItemFontColor = Config.optColor(controller.getAddress("subviews.search_result.result_item.label.android_font.color"));
        // A ColorStateList uses the first matching entry, so a selected or pressed row gets -1
        // (opaque white as an ARGB int) and every other state gets the configured color.
        ColorStateList selectedResultItemFontColor = new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, StateSet.WILD_CARD}, new int[]{-1, -1, resultItemFontColor});
        searchSettings.put("resultItemLabelFontColor", selectedResultItemFontColor);

        searchSettings.put("resultItemDateLabelLeftMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.date_label.left_margin")));
        searchSettings.put("resultItemDateLabelRightMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.date_label.right_margin")));
        searchSettings.put("resultItemDateLabelBottomMargin", Config.optSize(controller.getAddress("subviews.search_result.result_item.date_label.bottom_margin")));

        Font dateLabelFont = new Font(Config.getJSONObject(controller.getAddress("subviews.search_result.result_item.date_label.android_font")));
        searchSettings.put("dateLabelFont", dateLabelFont);
        int dateLabelFontColor = Config.optColor(controller.getAddress("subviews.search_result.result_item.date_label.android_font.color"));
        // The same selected/pressed/default pattern as the label color, applied to the date label.
        ColorStateList selectedDateLabelFontColor = new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[]{android.R.attr.state_pressed}, StateSet.WILD_CARD}, new int[]{-1, -1, dateLabelFontColor});
        searchSettings.put("resultItemDateLabelFontColor", selectedDateLabelFontColor);

        searchSettings.put("headerHeight", Config.optSize(controller.getAddress("subviews.search_result.header_item.height")));

        searchSettings.put("headerIconLeftMargin", Config.optSize(controller.getAddress("subviews.search_result.header_item.icon.left_margin")));
        searchSettings.put("headerLabelLeftMargin", Config.optSize(controller.getAddress("subviews.search_result.header_item.label.left_margin")));

        JSONObject headerLabelFontObj = Config.getJSONObject(controller.getAddress("subviews.search_result.header_item.label.android_font"));
        Font headerFont = new Font(headerLabelFontObj, false);
        searchSettings.put("headerFont", headerFont);

        Font showMoreFont = new Font(Config.getJSONObject(controller.getAddress("subviews.show_more.label.android_font")), false);
        searchSettings.put("showMoreTextAlign", Config.opt(controller.getAddress("show_more.label.text_align")));
        searchSettings.put("showMoreHeight", Config.optSize(controller.getAddress("subviews.show_more.height")));
        searchSettings.put("showMoreFont", showMoreFont);
        searchSettings.put("showMoreTextAlign", Config.opt(controller.getAddress("subviews.show_more.label.text_align")));

        // Autosuggest settings are kept in fields rather than in searchSettings because only
        // showAutoSuggest() uses them.
        autosuggestLabelLeftMargin = Config.optSize(controller.getAddress("subviews.auto_suggest.item.label.left_margin"));
        autosuggestLabelRightMargin = Config.optSize(controller.getAddress("subviews.auto_suggest.item.label.right_margin"));
        autosuggestFont = new Font(Config.getJSONObject(controller.getAddress("subviews.auto_suggest.item.label.android_font")));

        // The model is a singleton, so clearing it here drops results left from any earlier view
        // that used it.
        searchModel = ClinadMenuSearchModel.getInstance();
        searchModel.clear();
        // Runs the view wiring at the end of init() so the list drawables, error view and adapter
        // exist before any results arrive.
        requestsCompleted();
    }

    public void requestsCompleted()
    {
        // A StateListDrawable takes the first state set that matches; the empty set matches
        // everything, so the pressed entry has to be added before it.
        StateListDrawable ssd = new StateListDrawable();
        ssd.addState(new int[] {android.R.attr.state_pressed}, getMenuDrawable("search_bg_list_highlight"));
        ssd.addState(new int[] {}, getMenuDrawable("search_bg_list"));
        ssd.setDither(true);
        replaceDrawable("search_bg_list", ssd);

        setupErrorView();

        results = (ListView) findViewById(R.id.results);
        Drawable drawable = getMenuDrawable("search_background");
        Utils.setBackground(results, drawable);

        // Binding the shared model as adapter means its rebuild() calls are what refresh the
        // visible list; item clicks go to the controller.
        results.setAdapter(searchModel);
        results.setDivider(getMenuDrawable("divider"));
        results.setOnItemClickListener(controller);
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void showAutoSuggest(JSONObject result) {
        // Reads only the first entry of the "suggest" array and its "options"; a missing or empty
        // array leaves options null.
        JSONArray suggest = result.searchJSONArray("suggest");
        final JSONArray options;
        if (suggest != null && suggest.size() > 0) {
            options = suggest.getJSONObject(0).optJSONArray("options");
        } else
            options = null;
        // With no options the strip and separator are hidden, but previously added suggestion
        // views stay inside autosuggests.
        if (options == null || options.isEmpty()) {
            autoSuggestScroll.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            separator.setVisibility(View.VISIBLE);
            // Old suggestions are removed first so each response replaces, not extends, the strip.
            autosuggests.removeAllViews();
            for (final JSONObject option : options.toJSONList()) {
                // Inflated with attachToRoot false so the row gets its layout params from
                // autosuggests and is then added explicitly.
                View autoSuggest = LayoutInflater.from(getContext()).inflate(R.layout.clinad_menu_item, autosuggests, false);
                autosuggests.addView(autoSuggest);
                TextView text = (TextView) autoSuggest.findViewById(R.id.text);
                // A missing "text" gives optString's empty default, which is also what the click
                // handler later searches for.
                final String term = option.optString("text");
                text.setText(term);
                text.setPadding(autosuggestLabelLeftMargin, 0, autosuggestLabelRightMargin, 0);
                autosuggestFont.setFont(text);
                autoSuggest.setOnClickListener(new OnClickListener() {
                    // Hides the strip, scrolls the list to the top, puts the term in the edit
                    // field with the cursor at its end, empties the model and starts a new search,
                    // then posts the selection notification with the term.
                    public void onClick(View v) {
                        autoSuggestScroll.setVisibility(View.GONE);
                        results.setSelection(0);
                        editText.setText(term);
                        editText.setSelection(term.length());
                        searchModel.clear();
                        controller.search(term);
                        NotificationCenter.postNotification("search.autosuggest_select_item", "term", term);
                    }
                });
            }
            autoSuggestScroll.setVisibility(View.VISIBLE);
        }
    }

    public void showError(String message)
    {
        // Stops the spinner first so it does not keep running under the error message.
        indicator.hideIndicator();

        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);

        // The model is emptied so stale results are not shown alongside the error.
        searchModel.clear();
    }

    public void showIndicator()
    {
        indicator.showIndicator();
    }

    public void showMoreItems(JSONObject result, ArrayList<ClinadMenuSearchItem> structure, ClinadMenuSearchShowMoreItem showMoreItem) {
        // The new rows are appended to the structure list the show-more item already carries,
        // which is the same list object the model holds for this search type.
        JSONArray rows = result.searchJSONArray("hits.hits");

        for (JSONObject row: rows.toJSONList())
        {
            ClinadMenuSearchItem item = createSearchItem(row);
            structure.add(item);
        }

        // For example, with total 42 and a first page of 10 followed by 32 more rows, the list
        // reaches 42 and the show-more item is removed; with 20 rows so far it stays.
        int total = result.searchInt("hits.total");
        if (total == structure.size()) {
            searchModel.removeItemFromStruct(showMoreItem);
        }

        // The model is rebuilt so the grown block and the possible removal appear in the list.
        searchModel.rebuild();
        indicator.hideIndicator();
    }

    public void showSearchItems(JSONObject result, JSONArray searchTypes)
    {
        // Any earlier error label is hidden before the new responses are processed.
        errorView.setVisibility(View.GONE);
        // Responses are matched to search types by index: response i belongs to the label at
        // searchTypes index i.
        JSONArray searchResults = result.getJSONArray("responses");

        int i;
        int size;
        int j;
        int rowCount;
        JSONObject response;
        JSONArray rows;
        ClinadMenuSearchItem header;
        ClinadMenuSearchShowMoreItem showMoreItem;

        String label;

        boolean noResults = true;

        for (i = 0, size=searchTypes.length(); i<size; i++) {
            response = searchResults.optJSONObject(i);
            rows = response.searchJSONArray("hits.hits");

            // A response without "hits.hits" is skipped, so that type gets neither a header nor
            // rows.
            if (rows == null) continue;

            label = (String)searchTypes.get(i);
            ArrayList<ClinadMenuSearchItem> structure = new ArrayList<ClinadMenuSearchItem>();
            // The flag adds the header at most once, and only when the type has at least one row,
            // so an empty hits array adds nothing.
            boolean firstTime = true;
            for (j=0, rowCount=rows.length() ; j<rowCount; j++) {
                if (firstTime) {
                    header = createSearchHeader(label);
                    this.searchModel.addItemToStruct(header);
                    firstTime = false;
                }
                JSONObject row = (JSONObject) rows.get(j);
                ClinadMenuSearchItem item = createSearchItem(row);
                structure.add(item);

                noResults = false;
            }

            // j equals rowCount after the loop, so this is true only when at least one row was
            // built; the whole block then goes into the model as one entry after its header.
            if (j > 0) {
                this.searchModel.addItemToStruct(structure);

                int total = response.searchInt("hits.total");
                // rowCount is the number of rows returned, and total is the full match count. With total
                // 42 and rowCount 10, a show-more item is added for that label. It carries the same
                // structure list that showMoreItems() later extends.
                if (total > rowCount) {
                    showMoreItem = new ClinadMenuSearchShowMoreItem(
                            getMenuDrawable("show_more_background"),
                            searchSettings, showMoreLabel, structure, label);
                    this.searchModel.addItemToStruct(showMoreItem);
                }
            }
        }
        // A single rebuild after every type has been added refreshes the list once.
        this.searchModel.rebuild();

        // noResults stays true only when no type produced any row, in which case the fixed "No
        // Search Results" text is shown through showError().
        if (noResults) {
            showError(noSearchResultsLabel);
        } else {
            separator.setVisibility(View.VISIBLE);
            results.setVisibility(View.VISIBLE);
            // The soft keyboard is closed using this view's window token so the results are not
            // covered.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
        // The spinner is hidden on both the empty and the filled path.
        indicator.hideIndicator();
    }
}
