package com.ralnotor.troposphere.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

/**
 * A controller that shows pages: it takes the jumps whose content type its TroposphereController
 * annotation names, makes its view, downloads what the page needs and then shows the view, in the
 * modal dialog when the jump's transition is modal.
 */
public abstract class BaseController<T extends View> extends Controller {

    protected T view;
    protected JSONObject mResources;
    protected String baseUrl;
    protected String baseLocation;
    protected JSONObject jumpState;

    public BaseController(NavigationManager manager) {
        super(manager);
    }

    protected void createView() {
    }

    protected void destroyView(View view) {
        Utils.destroyView(view, true);
    }

    /**
     * Asks for the drawables listed in the controller's "resources" config ({name: url or
     * alternative urls}), then for nothing more: once all requests have answered the view shows.
     */
    protected void downloadAdditionalResources() {
        JSONObject resources = Config.opt(getAddress("resources"));
        if (resources != null) {
            for (String name : resources.keySet()) {
                addAsynchronousRequest(Utils.getAlternativeResourceUrl(resources.get(name)), name);
            }
        }
        if (asyncStates == null || asyncStates.isEmpty()) {
            resourcesDownloaded();
        }
    }

    public String getBaseLocation() {
        return baseLocation;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public JSONObject getJumpResources() {
        return mResources;
    }

    public JSONObject getJumpState() {
        return jumpState;
    }

    /**
     * The view group this controller's views are shown in.
     */
    public ViewGroup getParentView() {
        LayoutManager layoutManager = manager.getLayoutManager();
        return layoutManager.isModalMode() ? layoutManager.modalContent : layoutManager.contentContainer;
    }

    public T getView() {
        return view;
    }

    protected void handleResources() {
        downloadAdditionalResources();
    }

    /**
     * Every jump is announced through onNewJump. A successful jump whose content type is this
     * controller's is shown: on a back jump the view kept in history is shown again, otherwise a
     * new view is made and its resources downloaded.
     */
    @Override
    public boolean handleJump(CacheResponse response) {
        onNewJump(response);
        TroposphereController annotation = getClass().getAnnotation(TroposphereController.class);
        if (annotation == null || annotation.mimeType().isEmpty() || response.isError
                || !annotation.mimeType().equals(response.getContentType())) {
            return false;
        }
        baseUrl = response.getURL();
        baseLocation = response.getLocation();
        jumpState = response.state;
        mResources = response.getJSONResources();
        View backView = jumpState == null ? null : jumpState.get(History.BACK_VIEW);
        if (backView != null && backView.getContext() == this) {
            view = (T) backView;
            onUseCachedView();
            showView();
            return true;
        }
        urlToFriendlyNames = null;
        asyncStates = null;
        createView();
        handleResources();
        return true;
    }

    protected T inflate(int layoutId) {
        return (T) LayoutInflater.from(this).inflate(layoutId, getParentView(), false);
    }

    protected void onNewJump(CacheResponse response) {
    }

    protected void onUseCachedView() {
    }

    @Override
    protected void resourcesDownloaded() {
        showView();
    }

    /**
     * Shows the view in the page or in the modal dialog.
     */
    protected void showView() {
        if (view == null) {
            return;
        }
        LayoutManager layoutManager = manager.getLayoutManager();
        if (jumpState != null && LayoutManager.isTransitionModal(jumpState)) {
            layoutManager.setModal(view, this);
        } else {
            layoutManager.setMainView(view);
        }
    }

    /**
     * The page on screen is left: its view goes into its jump's history entry so a back jump can
     * show it again. A modal opening over the page does not leave it, so the view comes out again.
     * Only views left behind are kept there, so clearing the cached back views never takes the
     * shown page or the one beneath a modal.
     */
    @NotificationMethod(messages = {"navigation.before_jump", "app.show_modal"})
    public void keepBackView(NotificationCenter.AppMessage message) {
        if (view != null && jumpState != null && view == manager.getLayoutManager().content) {
            if ("app.show_modal".equals(message.name)) {
                jumpState.remove(History.BACK_VIEW);
            } else {
                jumpState.put(History.BACK_VIEW, view);
            }
        }
    }
}
