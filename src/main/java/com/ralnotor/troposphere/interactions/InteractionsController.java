package com.ralnotor.troposphere.interactions;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interactions.views.InteractionsView;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.IndicatorContainer;

/**
 * Shows the drug interactions check: the jump's response is the binary interactions database, shown
 * in an InteractionsView once the controller's resources are in. The URL's fragment says what the
 * view shows: none the drug list, #SearchInteractions or #ViewInteraction its html view.
 */
@TroposphereController(mimeType = "application/x-interactions")
public class InteractionsController extends BaseController<IndicatorContainer> {

    public enum InteractionViewType {
        DRUGS, SEARCH_INTERACTIONS, VIEW_INTERACTIONS
    }

    private InteractionsView interactionsView;
    private CacheResponse database;

    public InteractionsController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void onNewJump(CacheResponse response) {
        // The page being left keeps its drugs (or scroll offset) in its jump state.
        if (interactionsView != null) {
            interactionsView.saveState();
        }
        database = response;
    }

    @Override
    protected void createView() {
        String fragment = Utils.getFragmentWithoutParams(baseUrl);
        interactionsView = new InteractionsView(this);
        interactionsView.setViewType(InteractionsView.FRAGMENT_SEARCH_INTERACTIONS.equals(fragment) ? InteractionViewType.SEARCH_INTERACTIONS
                : InteractionsView.FRAGMENT_VIEW_INTERACTIONS.equals(fragment) ? InteractionViewType.VIEW_INTERACTIONS
                : InteractionViewType.DRUGS);
        view = (IndicatorContainer) interactionsView.getView();
        view.setTag(interactionsView);
    }

    @Override
    protected void onUseCachedView() {
        interactionsView = (InteractionsView) view.getTag();
    }

    @Override
    protected void resourcesDownloaded() {
        interactionsView.setData(database);
        super.resourcesDownloaded();
    }
}
