/*
 * Keeps a navigation stack of response state objects per named channel, a recently-viewed list
 * kept in storage, and page-transition rules read from Config. add pushes a response's state onto
 * the current channel, and getJumpState reads the top, pops it for a back jump, or builds an
 * unpushed entry for any other url, then attaches a transition from findTransition. The
 * constructor must create channels before setChannel, and parseTransitions turns regex strings
 * into Pattern objects, which findTransition casts directly. Recently viewed entries are read
 * through WebCache, written with Localstorage and served through handleAction. updateEnvironment
 * mirrors back availability into Environment.env after each push or jump.
 */
package com.ralnotor.troposphere.core;

import android.graphics.Color;
import android.text.Html;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class History implements ActionHandler {
    public static final String TAG = "history";
    public static final String URL = "url";
    public static final String BACK_VIEW = "back_view";
    public static final String BACK_URL = "http://troposphere/history/back";
    public static final String CURRENT_URL = "http://troposphere/history/current";
    public static final String RECENTLY_VIEWED_URL = "http://localstorage/user/history/recently_viewed.json";

    private static final String CHANNEL = "channel";
    private static final String DEFAULT_CHANNEL = "default";

    /**
     * Maps channel name to its stack, oldest entry first. currentChannel is the same list object
     * as one of these values, so pushes and pops through it change the map too.
     */
    private final HashMap<String, ArrayList<JSONObject>> channels;
    private ArrayList<JSONObject> currentChannel;
    private String channel;
    /**
     * Transition rules from Config. After parseTransitions, each rule's match.regex holds a
     * compiled Pattern instead of a string.
     */
    private JSONArray matchList;
    private boolean channelsEnabled;

    private TroposphereActivity mActivity;

    /**
     * channels is assigned before setChannel because setChannel reads and fills it. No call made
     * here uses mActivity.
     */
    History(TroposphereActivity activity) {
        channelsEnabled = Config.opt("history_channels_enabled", false);
        channels = new HashMap<>();
        setChannel(DEFAULT_CHANNEL);
        parseTransitions();
        mActivity = activity;
    }

    /**
     * Moves url to the front of the stored list, or inserts it there, keeping at most 10 entries.
     * A missing cache entry counts as an empty list. For example, with 10 stored entries and a new
     * url, the add makes 11 and the loop drops index 10, the oldest.
     */
    private static void addEntry(String title, String url) {
        // get current list
        CacheResponse cacheResponse = WebCache.getInstance().get(RECENTLY_VIEWED_URL);
        JSONArray recentlyViewed;
        if (cacheResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
            recentlyViewed = Utils.json2list(cacheResponse.getStringValue());
        } else {
            recentlyViewed = new JSONArray();
        }

        // create entry
        JSONObject entry = new JSONObject();
        entry.put("title", title);
        entry.put("url", url);

        // Only the first entry with this url is removed, because this method never stores a url
        // twice.
        for (int i = 0; i < recentlyViewed.size(); i++) {
            JSONObject iEntry = recentlyViewed.getJSONObject(i);
            String iURL = iEntry.get("url");
            if (iURL.equals(url)) {
                recentlyViewed.remove(i);
                break;
            }
        }
        recentlyViewed.add(0, entry);

        while (recentlyViewed.size() > 10) recentlyViewed.remove(10);

        Localstorage.put(RECENTLY_VIEWED_URL, recentlyViewed.toString().getBytes());
    }

    /**
     * Starts from a white color and applies every rule whose match object passes, in array order,
     * so a later matching rule overwrites keys set by an earlier one. A rule without a match
     * object is skipped. Keys in match other than regex and layout are ignored, so an empty match
     * object matches every url.
     */
    private JSONObject findTransition(String url) {
        url = Utils.unifyPath(url);
        JSONObject defaults = new JSONObject();
        defaults.put("color", Color.WHITE);

        // A ClassCastException from a malformed rule ends the scan, but keys merged from earlier
        // rules are still returned.
        try {
            if (matchList != null) {
                int matchListSize = matchList.size();
                for (int i = 0; i < matchListSize; ++i) {
                    JSONObject match = (JSONObject) matchList.get(i);
                    JSONObject matchObject = match.get("match");
                    if (matchObject != null) {
                        boolean matched = true;
                        for (String key : matchObject.keySet()) {
                            Object value = matchObject.get(key);
                            if (key.equals("regex")) {
                                // find matches anywhere in the unified url, so the pattern
                                // "product" also matches "/shop/product/5" unless it is anchored.
                                matched &= ((Pattern) value).matcher(url).find();
                            } else if (key.equals("layout")) {
                                // A layout value other than tablet or phone makes the rule fail on
                                // every device.
                                matched &= (value.equals("tablet") && Utils.isTablet()) ||
                                        (value.equals("phone") && !Utils.isTablet());
                            }
                        }
                        if (matched) {
                            JSONObject transition = match.get("transition");
                            if (transition != null) {
                                defaults.putAll(Utils.deepCopy(transition));

                                // The background color and image are merged after the rule's whole
                                // transition, so they are stored as top-level color and image
                                // keys, and the color is converted with string2color.
                                JSONObject background = transition.get("background");
                                if (background != null) {
                                    if (background.containsKey("color"))
                                        defaults.put("color", Utils.string2color(background.get("color")));
                                    if (background.containsKey("image"))
                                        defaults.put("image", background.get("image"));
                                }
                            }
                        }
                    }
                }
            }
        } catch (ClassCastException e) {
        }

        return defaults;
    }

    /**
     * Returns null when the state has no transition map or no type key. add and isBackPossible
     * treat null as a type that gets pushed.
     */
    private static String getTransitionType(HashMap<String, Object> state) {
        HashMap<String, Object> transition = (HashMap<String, Object>) state.get("transition");
        if (transition == null)
            return null;
        return (String) transition.get("type");
    }

    /**
     * Replaces each rule's regex string with a compiled Pattern inside the array returned by
     * Config. Only the first regex key of a match object is handled, because of the break.
     */
    private void parseTransitions() {
        matchList = Config.getArray("transitions");
        if (matchList != null) try {
            int matchListSize = matchList.size();
            for (int i = 0; i < matchListSize; ++i) {
                JSONObject match = matchList.getJSONObject(i);
                JSONObject matchObject = match.getJSONObject("match");
                if (matchObject != null) {
                    // precompile the regex so findTransition can match against it directly
                    for (String key : matchObject.keySet()) {
                        if (key.equals("regex")) {
                            String value = matchObject.getString(key);
                            Pattern p = Pattern.compile(value);
                            matchObject.put(key, p);
                            break;
                        }
                    }
                }
            }
        } catch (ClassCastException e) {
        }
    }

    /**
     * Removes the first stored entry with this url and writes the list back, even when nothing
     * matched.
     */
    private void removeEntry(String url) {
        // get current list
        CacheResponse cacheResponse = WebCache.getInstance().get(RECENTLY_VIEWED_URL);
        JSONArray recentlyViewed;
        if (cacheResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
            recentlyViewed = Utils.json2list(cacheResponse.getStringValue());
        } else {
            recentlyViewed = new JSONArray();
        }

        // remove entry with URL
        for (int i = 0; i < recentlyViewed.size(); i++) {
            JSONObject iEntry = recentlyViewed.getJSONObject(i);
            String iURL = iEntry.get("url");
            if (iURL.equals(url)) {
                recentlyViewed.remove(i);
                break;
            }
        }

        Localstorage.put(RECENTLY_VIEWED_URL, recentlyViewed.toString().getBytes());
    }

    /**
     * The name is decoded with Html.fromHtml, so an entity-encoded name such as "a&amp;b" shares a
     * stack with "a&b". A new name gets an empty stack.
     */
    private void setChannel(String channel) {
        channel = Html.fromHtml(channel).toString();
        if (! channels.containsKey(channel)) {
            currentChannel = new ArrayList<JSONObject>();
            channels.put(channel, currentChannel);
        } else {
            currentChannel = channels.get(channel);
        }
        this.channel = channel;
    }

    private boolean shouldAddToHistory(String type) {
        return (! "modal".equals(type) && ! "back".equals(type));
    }

    /**
     * Creates the history object in the environment on first use. disallow_back is true while the
     * current channel holds fewer than two entries.
     */
    private void updateEnvironment() {
        JSONObject history = Environment.env.optJSONObject("history");
        if (history == null) {
            history = new JSONObject();
            Environment.env.put("history", history);
        }
        history.put("disallow_back", ! isBackPossible());
    }

    /**
     * The ignore flag skips everything. Recently-viewed updates and the channel_changed
     * notification run before the transition check, so they still happen for modal and back
     * transitions. Switching channels happens only after that check and only when channels are
     * enabled.
     */
    public void add(CacheResponse response) {

        JSONObject metadata = response.getMetadata().optJSONObject(TAG);
        String customName = null;
        if (metadata != null) {
            if (metadata.optBoolean("ignore"))
                return;

            if (metadata.optBoolean("add_to_recently_viewed", false)) {
                String title = response.getMetadata().optString("title", null);
                // A missing or empty title is stored as an empty string.
                if (title == null || title.length() == 0)
                    title = "";
                addEntry(title, Utils.removeFragment(response.getLocation()));
            }

            String customChannel = metadata.optString(CHANNEL, null);
            if (customChannel != null) {
                NotificationCenter.postNotification(TAG + ".channel_changed", CHANNEL, customChannel);
            }
        }

        String transitionType = getTransitionType(response.state);
        if (! shouldAddToHistory(transitionType))
            return;

        if (metadata != null) {
            customName = metadata.optString("name", null);
            if (channelsEnabled) {
                String customChannel = metadata.optString(CHANNEL, null);
                if (customChannel != null)
                    setChannel(customChannel);
            }
        }

        // A response whose location equals the top entry's url is not pushed again, so reloading a
        // page does not grow the stack.
        int channelSize = currentChannel.size();
        if (channelSize > 0) {
            HashMap<String, Object> top = currentChannel.get(channelSize - 1);
            if (top != null &&
                    ((String) top.get(URL)).equals(response.getLocation()))
                return;
        }

        String finalName = customName != null ? customName : "";
        // The stored entry is response.state itself, extended with a name and url that
        // getJumpState and the duplicate check read later.
        response.state.put("history_name", finalName);
        response.state.put(URL, response.getLocation());
        currentChannel.add(response.state);

        updateEnvironment();
    }

    /**
     * Drops the cached back views from every entry in every channel. The entries themselves stay.
     */
    void clearViewCache() {
        for (ArrayList<JSONObject> channel : channels.values()) {
            if (channel == null) {
                continue;
            }
            for (JSONObject v : channel) {
                View backView = v.get(BACK_VIEW);
                if (backView != null) {
                    Utils.destroyView(backView);
                    v.remove(BACK_VIEW);
                }
            }
        }
    }

    /**
     * prevLayer is read from the top before any pop. It is -1 for an empty channel and 0 when the
     * top has no transition.layer. CURRENT_URL and BACK_URL return the stored state object itself,
     * so the transition put at the end also replaces the stored entry's transition.
     */
    JSONObject getJumpState(String url) {
        JSONObject entry = null;
        int channelSize = currentChannel.size();

        JSONObject transitionOverrides = new JSONObject();
        JSONObject prev = null;
        int prevLayer = -1;
        if (channelSize > 0) {
            prev = currentChannel.get(channelSize - 1);
            prevLayer = currentChannel.get(channelSize - 1).search("transition.layer", 0);
        }

        switch (url) {
            case CURRENT_URL:
                if (channelSize == 0) return null;
                entry = currentChannel.get(channelSize - 1);
                break;
            case BACK_URL:
                // Back needs an entry below the top. With 0 or 1 entries, the activity is finished
                // and null is returned.
                if (channelSize <= 1) {
                    mActivity.finish();
                    return null;
                }
                currentChannel.remove(channelSize - 1);
                channelSize--;
                entry = currentChannel.get(channelSize - 1);
                if (prev != null) {
                    // The popped entry's transition.back setting travels with the jump to the
                    // entry now on top.
                    transitionOverrides.put("back", prev.search("transition.back"));
                }
                transitionOverrides.put("type", "back");
                transitionOverrides.put("is_back_jump", true);
                break;
            default:
                // Any other url gets a new entry that is not pushed; add pushes it later when the
                // response arrives.
                entry = new JSONObject(URL, url);
        }
        // Runs after a possible pop so disallow_back reflects the new size.
        updateEnvironment();
        JSONObject transition = findTransition(entry.getString(URL));
        // The overrides are merged last, so a back jump's type and flags win over anything a rule
        // set.
        transition.putAll(transitionOverrides);

        // This step runs after the overrides, so a layer change also replaces type back. For
        // example, prevLayer 1 and a rule layer of 2 gives layer_up. Equal layers leave the type
        // unchanged.
        if (transition.has("layer") && channelSize > 0) {
            int currentLayer = transition.getInt("layer");
            if (currentLayer > prevLayer) {
                transition.put("type", "layer_up");
            }
            if (currentLayer < prevLayer) {
                transition.put("type", "layer_down");
            }
        }
        entry.put("transition", transition);
        return entry;
    }

    @Override
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener) {
        if (action.equals("get_recently_viewed")) {
            // get current list
            CacheResponse cacheResponse = WebCache.getInstance().get(RECENTLY_VIEWED_URL);
            JSONArray recentlyViewed = cacheResponse.getStatusCode() == HttpURLConnection.HTTP_OK
                    ? Utils.json2list(cacheResponse.getStringValue())
                    : new JSONArray();
            CacheResponse response = new CacheResponse(action, recentlyViewed.getBytes(), HttpURLConnection.HTTP_OK, "application/json");
            Utils.notifyAsyncListener(listener, response);
        } else if (action.equals("remove_recently_viewed")) {
            String removeString = params.optString( URL, null);
            if (removeString == null) {
                Localstorage.remove(RECENTLY_VIEWED_URL);
            } else {
                removeEntry(removeString);
            }
            Utils.notifyAsyncListener(listener, CacheResponse.OK);
        } else {
            Utils.notifyAsyncListener(listener, CacheResponse.NOT_FOUND);
        }
    }

    /**
     * At least two entries are needed, because a back jump pops the top and shows the entry below
     * it.
     */
    boolean isBackPossible() {
        return currentChannel.size() > 1;
    }

    /**
     * Predicts whether back will be possible once this response is added. The channel comes from
     * metadata only when channels are enabled, otherwise the current one is used. A missing or
     * empty stack gives false, since the response would be its only entry. With exactly one entry,
     * the result is true only if add would push the response.
     */
    public boolean isBackPossible(CacheResponse response) {
        String customChannel = null;
        if (channelsEnabled) {
            JSONObject json = response.getMetadata();
            if (json != null) {
                json = json.optJSONObject(TAG);
                if (json != null) {
                    customChannel = json.optString(CHANNEL, null);
                }
            }
        }
        if (customChannel == null)
            customChannel = channel;

        ArrayList<JSONObject> newChannel = channels.get(customChannel);
        if(newChannel == null || newChannel.isEmpty())
            return false;

        int channelSize = newChannel.size();
        if(channelSize > 1) // if there is more than one element, you can always go back
            return true;

        String transitionType = getTransitionType(response.state);
        if("back".equals(transitionType) || "modal".equals(transitionType))
            return false;

        HashMap<String, Object> top = newChannel.get(channelSize - 1);
        // A response whose location matches the top URL would not be pushed, leaving a single entry.
        if (top != null &&
                ((String) top.get(URL)).equals(response.getLocation()))
            return false;

        return true;
    }

    /**
     * Reports on the current channel only; other channels may still hold entries.
     */
    public boolean isEmpty() {
        return currentChannel.isEmpty();
    }

    public int size() {
        return currentChannel.size();
    }
}
