/*
 * Turns app messages and page metadata into Firebase Analytics events and user properties, driven
 * by a configured "app_messages" object. init fetches the analytics instance and subscribes
 * onMessage to every message name in that config. Each message renders its configured vars into
 * event parameters and sets its props as user properties. It then logs the listed events, and a
 * launch message also starts a CampaignCodesRecorder. onAppLaunch records whether the app was
 * opened by deep link, push or directly, and handleMetadata uses that source once in a
 * select_content event before resetting it to "direct".
 */
package com.ralnotor.troposphere.firebaseappmeasurement;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.util.Iterator;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController
public class FirebaseAppMeasurementController extends BaseController {
    /**
     * Assigned in init and read by CampaignCodesRecorder through package access, so every path
     * that logs needs init to have run first.
     */
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Stays null until a launch message arrives, and becomes "direct" after each tracked page.
     */
    private String source;

    public FirebaseAppMeasurementController(NavigationManager navigationManager) {
        super(navigationManager);
    }

    /**
     * With extras {"cc": "a,b", "cs": "mail"}, the result is campaign_code "a,b" and
     * campaign_source "mail", and the other keys come from opt on absent entries. Without "cc" or
     * a deep link campaign_code, the empty result makes CampaignCodesRecorder do nothing.
     */
    public static JSONObject convertDeepLinkExtras(JSONObject extras) {
        // Short campaign keys take precedence over deep link query parameters
        if (extras.get("cc") != null) {
            return new JSONObject("campaign_code", extras.opt("cc"), "campaign_source", extras.opt("cs"), "campaign_medium", extras.opt("cm"), "campaign_content", extras.opt("ccon"));
        }

        if (extras.search("deep_link.query_params.campaign_code") == null) {
            return new JSONObject();
        }

        String prefix = "deep_link.query_params.";

        return new JSONObject("campaign_code", extras.search(prefix + "campaign_code"), "campaign_source", extras.search(prefix + "campaign_source"), "campaign_medium", extras.search(prefix + "campaign_medium"), "campaign_content", extras.search(prefix + "campaign_content"));
    }

    private void debug(String name, Bundle bundle) {
        if (Utils.isLoggingEnabled()) {
            this.logf("{\"%s\": %s}", name, Utils.bundleToJson(bundle));
        }

    }

    private Bundle getEventArgs(JSONObject vars, JSONObject context) {
        return this.getEventArgs(vars, context, null);
    }

    /**
     * A given bundle is extended in place, so rendered vars replace any base parameter with the
     * same key. A null vars returns the bundle with only its base parameters.
     */
    private Bundle getEventArgs(JSONObject vars, JSONObject context, Bundle bundle) {
        Bundle args = bundle;
        if (bundle == null) {
            args = new Bundle();
        }

        JSONObject templateContext = context;
        if (context == null) {
            templateContext = new JSONObject();
        }

        // Writes environment entries into the template context, which is the caller's own object
        // when one is passed, such as a message's extras.
        Environment.env.copyTo(templateContext);
        if (vars == null) {
            return args;
        } else {
            Iterator<String> keys = vars.keySet().iterator();

            while(keys.hasNext()) {
                String key = keys.next();
                args.putString(key, this.renderTemplate(vars.getString(key), templateContext));
            }

            return args;
        }
    }

    private JSONObject getEventConfig(String name) {
        // A missing app_messages config raises IllegalArgumentException.
        JSONObject appMessages = Config.getJSONObject(this.getAddress("app_messages"));
        if (appMessages == null) {
            throw new IllegalArgumentException();
        } else {
            return appMessages.getJSONObject(name);
        }
    }

    private String getSource(JSONObject extra) {
        // A deep link URL outranks the push flag, so extras holding both give "deep_link".
        if (extra.get("deep_link_url") != null) {
            return "deep_link";
        } else {
            return extra.optBoolean("from_push") ? "push" : "direct";
        }
    }

    /**
     * A page opts out of tracking with "firebase": {"analytics": {"disabled": true}} in its
     * metadata.
     */
    private boolean isTrackingDisabled(JSONObject metadata, String url) {
        // Only the metadata decides; an absent path counts as not disabled.
        return metadata.search("firebase.analytics.disabled", false);
    }

    private void registerAppMessages() throws NoSuchMethodException {
        JSONObject appMessages = Config.getJSONObject(this.getAddress("app_messages"));
        if (appMessages == null) {
            throw new IllegalArgumentException();
        } else {
            Iterator<String> keys = appMessages.keySet().iterator();

            while(keys.hasNext()) {
                String message = keys.next();
                // Every top-level config key becomes a subscription, so any configured message
                // name reaches onMessage.
                NotificationCenter.addObserver(this, message, "onMessage");
            }

        }
    }

    private void setProps(JSONObject props) {
        if (props != null) {
            // Props render against a fresh copy of the environment only, not against message
            // extras.
            JSONObject context = new JSONObject();
            Environment.env.copyTo(context);
            Iterator<String> keys = props.keySet().iterator();

            while(keys.hasNext()) {
                String key = keys.next();
                String template = props.getString(key);
                String value = this.renderTemplate(template, context);
                // Keep only the last 36 characters of the rendered value
                if (value.length() > 36) {
                    // A 40-character value, for example, loses its first 4 characters.
                    value = value.substring(value.length() - 36);
                }

                this.logf("[prop] %s [%s] -> %s", key, template, value);
                this.mFirebaseAnalytics.setUserProperty(key, value);
            }

        }
    }

    private void trackEvent(String name, JSONObject context) {
        JSONObject eventConfig = this.getEventConfig(name);
        Bundle args = this.getEventArgs(eventConfig.optJSONObject("vars"), context);
        this.setProps(eventConfig.search("props"));
        String suffix = "";
        if (context != null) {
            // For example, "Big Sale-2" becomes "big_sale_2", then "_big_sale_2".
            suffix = context.optString("fb_event_suffix", "").toLowerCase().replaceAll("[- ]", "_");
            if (!TextUtils.isEmpty(suffix)) {
                suffix = "_" + suffix;
            }
        }

        // Every configured event receives the same parameter bundle. The debug log shows the name
        // without the suffix.
        Iterator<JSONObject> events = eventConfig.getJSONArray("events").toJSONList().iterator();

        while(events.hasNext()) {
            JSONObject event = events.next();
            String eventName = event.getString("name") + suffix;
            this.mFirebaseAnalytics.logEvent(eventName, args);
            this.debug(event.getString("name"), args);
        }

    }

    @Override
    public void handleAction(String action, JSONObject params, Object data, NavigationManager.ActionRequestListener listener) {
    }

    @Override
    public void handleMetadata(JSONObject metadata, String url) {
        // A disabled page logs nothing and leaves the launch source untouched.
        if (!this.isTrackingDisabled(metadata, url)) {
            this.setProps(metadata.search("firebase.analytics.props"));
            Bundle args = new Bundle();
            args.putString("item_id", Utils.getLastPathComponent(url, true));
            args.putString("item_name", metadata.optString("title", ""));
            // Is null if no launch message has been seen yet.
            args.putString("source", this.source);
            args.putString("content_type", metadata.optString("content_type"));
            // Passing null context makes the vars render against a fresh copy of the environment
            // only.
            args = this.getEventArgs(metadata.search("firebase.analytics.vars"), null, args);
            this.mFirebaseAnalytics.logEvent("select_content", args);
            if (Utils.isLoggingEnabled()) {
                this.debug("select_content", args);
            }

            // Later page views count as direct until the next launch message sets another source.
            this.source = "direct";
            JSONArray appMessages = metadata.search("firebase.analytics.app_messages");
            if (appMessages != null) {
                Iterator messages = appMessages.iterator();

                while(messages.hasNext()) {
                    String message = (String)messages.next();
                    // Each listed message is posted with the final event parameters as JSON
                    // extras; a name present in the app_messages config is then tracked again by
                    // onMessage.
                    NotificationCenter.postNotification(message, Utils.bundleToJson(args));
                }
            }

        }
    }

    @Override
    protected void init() throws Exception {
        // The instance must exist before registration, since subscribed handlers log through it.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.registerAppMessages();
    }

    @NotificationMethod(
            messages = {"app.launch_from_background", "app.launch", "app.received_push_notification"}
    )
    public void onAppLaunch(NotificationCenter.AppMessage message) {
        this.source = this.getSource(message.extra);
    }

    @NotificationMethod
    public void onMessage(NotificationCenter.AppMessage message) {
        String name = message.name;
        JSONObject extra = message.extra;
        // Events are tracked before the campaign thread starts, so they render against the
        // environment as it was before this message's campaign codes were recorded.
        this.trackEvent(name, extra);
        // A launch message may carry campaign extras, recorded off the UI thread by
        // CampaignCodesRecorder.
        if (name.startsWith("app.launch") && extra != null) {
            new CampaignCodesRecorder(this, message).start();
        }
    }
}
