package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.core.NavigationManager;

import org.jsonmap.JSONObject;

/**
 * Receives action://&lt;handler&gt;/&lt;action&gt;?params=... requests. The listener is null when the action
 * was not started by a request.
 */
public interface ActionHandler {
    void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener);
}
