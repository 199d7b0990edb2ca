package com.ralnotor.troposphere.core.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.indexsearchprovider.CustomListView;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.SearchManager;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The index search provider (SearchManager name "index"). The index at "index_url" ({"entries":
 * [{"title", "url"}]}) loads at start; while the action bar's search shows, a CustomListView lists
 * the entries whose title starts with the typed text (all of them before any is typed). A row opens
 * its page; a tap below the rows closes the search as a tap beside the results does.
 */
public class IndexSearchProviderController extends Controller implements SearchManager.SearchProvider {

    private CustomListView listView;
    private ArrayAdapter<String> adapter;
    private final ArrayList<JSONObject> shown = new ArrayList<>();

    public IndexSearchProviderController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() {
        SearchManager.getInstance().setProvider("index", this);
        addAsynchronousRequest(Config.getURL(getAddress("index_url")), "index");
    }

    /**
     * A jump leaves the index loading.
     */
    @Override
    public void cancelDownloadingResources() {
    }

    @Override
    public void startSearch(ViewGroup toolbar, Object target, EditText text2Search) {
        createView();
        toolbar.addView(listView);
    }

    private void createView() {
        listView = new CustomListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new IndexSearchProviderItemClickListener(this));
        listView.setOnNoItemClickListener(new IndexSearchProviderNoItemClickListener(this));
    }

    @Override
    public void textChanged(String text) {
        adapter.clear();
        shown.clear();
        AsyncState index = getAsyncState("index");
        JSONObject json = index == null || index.response == null ? null : index.response.getJSONResources();
        JSONArray entries = json == null ? null : json.searchJSONArray("entries");
        String prefix = text.trim().toLowerCase(Locale.ROOT);
        for (JSONObject entry : entries == null ? new ArrayList<JSONObject>() : entries.toJSONList()) {
            if (entry.optString("title", "").toLowerCase(Locale.ROOT).startsWith(prefix)) {
                shown.add(entry);
                adapter.add(entry.optString("title"));
            }
        }
    }

    void openEntry(AdapterView<?> parent, View view, int position, long id) {
        processUrl(shown.get(position).optString("url"));
    }

    /**
     * The list covers the results area, so the area's own click (which closes the search) is
     * passed on.
     */
    void passClickToResultsArea() {
        ((View) listView.getParent()).performClick();
    }
}
