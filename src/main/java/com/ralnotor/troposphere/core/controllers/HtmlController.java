package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HtmlView;

/**
 * Shows an ordinary page: the jump's HTML in an HtmlView, with the jump's URL as its base.
 */
@TroposphereController(mimeType = "text/html")
public class HtmlController extends BaseController<HtmlView> {

    private CacheResponse response;

    public HtmlController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void onNewJump(CacheResponse response) {
        this.response = response;
    }

    @Override
    protected void createView() {
        view = new HtmlView(this);
        loadData(view, response.getStringValue(), baseUrl);
    }
}
