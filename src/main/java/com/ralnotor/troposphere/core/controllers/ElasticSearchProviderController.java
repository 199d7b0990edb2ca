package com.ralnotor.troposphere.core.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.fulltextsearchprovider.ElasticSearchView;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchResultItem;
import com.ralnotor.troposphere.models.ClinadMenuSearchModel.ClinadMenuSearchShowMoreItem;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.util.function.Consumer;

/**
 * The full-text search provider (SearchManager name "elasticsearch"). While the action bar's
 * search shows, it asks the search server at "server_url": _suggest as the text changes, _msearch
 * over the "search_types" on the IME action and _search for one type's next "page_size" rows on
 * "show more", and shows the answers in an ElasticSearchView. A chosen row opens its page. The
 * drawables the results are drawn with ("resources") load at start.
 */
public class ElasticSearchProviderController extends Controller implements SearchManager.SearchProvider, AdapterView.OnItemClickListener {

    /** Tag of the search requests: a jump cancels them, not the drawables still loading. */
    private static final String SEARCH_TAG = "search";

    private ElasticSearchView searchView;
    private String query;

    public ElasticSearchProviderController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() {
        SearchManager.getInstance().setProvider("elasticsearch", this);
        JSONObject resources = Config.opt(getAddress("resources"));
        if (resources != null) {
            for (String name : resources.keySet()) {
                addAsynchronousRequest(Utils.getAlternativeResourceUrl(resources.get(name)), name);
            }
        }
    }

    private void request(String path, final ElasticSearchView view, final Consumer<JSONObject> answer) {
        CacheRequest request = new CacheRequest(Config.getURL(getAddress("server_url")) + path, new WebCache.AsyncRequestListener() {
            @Override
            public void requestFinished(CacheResponse response) {
                answer.accept(response.getJSONResources());
            }

            @Override
            public void requestFailed(CacheResponse response) {
                view.showError(Config.getString(getAddress("lang.error.search_failed")));
            }
        });
        request.setTag(SEARCH_TAG);
        WebCache.getInstance().get(request);
    }

    @Override
    public void cancelDownloadingResources() {
        WebCache.getInstance().cancelAll(SEARCH_TAG);
    }

    @Override
    public void startSearch(ViewGroup toolbar, Object target, EditText text2Search) {
        searchView = new ElasticSearchView(this);
        toolbar.addView(searchView);
        searchView.setEditText(text2Search);
    }

    @Override
    public void endSearch() {
        cancelDownloadingResources();
    }

    @Override
    public int getImeOptions() {
        return EditorInfo.IME_ACTION_SEARCH;
    }

    @Override
    public void textChanged(String text) {
        ElasticSearchView view = searchView;
        request("_suggest?q=" + Utils.encode(text), view, view::showAutoSuggest);
    }

    @Override
    public void search(String text) {
        query = text;
        ElasticSearchView view = searchView;
        JSONArray types = Config.getArray(getAddress("search_types"));
        view.clear();
        view.showIndicator();
        request(Utils.format("_msearch?q=%s&types=%s&size=%d", Utils.encode(text), Utils.join(types, ","),
                Config.opt(getAddress("page_size"), 10)), view, result -> view.showSearchItems(result, types));
    }

    /**
     * A row opens its page; "show more" appends the type's next rows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ClinadMenuSearchResultItem) {
            processUrl(((ClinadMenuSearchResultItem) item).getUrl());
        } else if (item instanceof ClinadMenuSearchShowMoreItem) {
            ClinadMenuSearchShowMoreItem showMore = (ClinadMenuSearchShowMoreItem) item;
            ElasticSearchView view = searchView;
            view.showIndicator();
            request(Utils.format("_search?q=%s&type=%s&from=%d&size=%d", Utils.encode(query), showMore.type,
                    showMore.structure.size(), Config.opt(getAddress("page_size"), 10)), view,
                    result -> view.showMoreItems(result, showMore.structure, showMore));
        }
    }
}
