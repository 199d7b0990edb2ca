package com.ralnotor.troposphere.interactions;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interactions.proto.Drug;
import com.ralnotor.troposphere.interactions.proto.Interaction;
import com.ralnotor.troposphere.interactions.proto.InxSearch;
import com.ralnotor.troposphere.interactions.views.InteractionsView;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.io.IOException;
import java.util.ArrayList;

import org.jsonmap.JSONObject;

/**
 * Shows the drug interactions check: the jump's response is the binary interactions database, shown
 * in an InteractionsView once the controller's resources are in. The URL's fragment says what the
 * view shows: none the drug list, #SearchInteractions or #ViewInteraction its html view, filled
 * from the Mustache template the config's template_url names.
 */
@TroposphereController(mimeType = "application/x-interactions")
public class InteractionsController extends BaseController<IndicatorContainer> {

    public enum InteractionViewType {
        DRUGS, SEARCH_INTERACTIONS, VIEW_INTERACTIONS
    }

    private InteractionsView interactionsView;
    private CacheResponse database;
    private InteractionViewType viewType;
    @ConfigString(path = "template_url")
    private String templateUrl;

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
        viewType = InteractionsView.FRAGMENT_SEARCH_INTERACTIONS.equals(fragment) ? InteractionViewType.SEARCH_INTERACTIONS
                : InteractionsView.FRAGMENT_VIEW_INTERACTIONS.equals(fragment) ? InteractionViewType.VIEW_INTERACTIONS
                : InteractionViewType.DRUGS;
        interactionsView.setViewType(viewType);
        view = (IndicatorContainer) interactionsView.getView();
        view.setTag(interactionsView);
    }

    @Override
    protected void onUseCachedView() {
        interactionsView = (InteractionsView) view.getTag();
    }

    @Override
    protected void handleResources() {
        // Only the result pages show the template.
        if (viewType != InteractionViewType.DRUGS) {
            addAsynchronousRequest(templateUrl, "template");
        }
        downloadAdditionalResources();
    }

    /**
     * The interactions the URL asks for, as the template shows them: those among the drugs of
     * #SearchInteractions?ids= (ids not in the database are skipped) or the one of
     * #ViewInteraction?id=.
     */
    private ArrayList<JSONObject> interactions() throws IOException {
        InxSearch inxSearch = interactionsView.getInxSearch();
        ArrayList<Interaction> found = new ArrayList<>();
        if (viewType == InteractionViewType.SEARCH_INTERACTIONS) {
            ArrayList<Drug> drugs = new ArrayList<>();
            for (String id : Utils.decodeParamFromUrl(baseUrl, "ids").split("\\|")) {
                int drugIx = inxSearch.findDrugIx(Integer.parseInt(id));
                if (drugIx >= 0) {
                    drugs.add(interactionsView.getDrug(drugIx));
                }
            }
            found.addAll(inxSearch.getInteractions(drugs.toArray(new Drug[0])));
        } else {
            Interaction interaction = inxSearch.findInteraction(Long.parseLong(Utils.decodeParamFromUrl(baseUrl, "id")));
            if (interaction != null) {
                found.add(interaction);
            }
        }
        ArrayList<JSONObject> rows = new ArrayList<>();
        for (Interaction interaction : found) {
            rows.add(new JSONObject("drugs1", inxSearch.getGroupNames(interaction.getGroup1()),
                    "drugs2", inxSearch.getGroupNames(interaction.getGroup2()),
                    "class", interaction.getClass_(), "id", interaction.getIxn_id2()));
        }
        return rows;
    }

    @Override
    protected void resourcesDownloaded() {
        interactionsView.setData(database);
        Object template = viewType == InteractionViewType.DRUGS ? null : getAsyncState("template").value;
        if (template instanceof String) {
            try {
                loadData(interactionsView.getHtmlView(), renderTemplate((String) template, new JSONObject("interactions", interactions())), baseUrl);
            } catch (IOException e) {
                TropoLogger.e(TAG, e, "Bad inx");
            }
        }
        super.resourcesDownloaded();
    }
}
