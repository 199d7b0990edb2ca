/*
 * A centered LinearLayout that holds one ad view obtained from an AdHandler, requests it lazily
 * after layout, swaps in loaded views and reloads them on a timer. Requests need metadata,
 * allowAdRequest, internet access and a clear adRequested flag. requestAd either creates a wrapper
 * through the handler and starts loading it, or asks the handler to refresh the existing wrapper,
 * passing this container as the load listener. Successful loads replace the children and schedule
 * refreshAd, which uses a timestamp token so that only the latest scheduled refresh acts. While
 * the view is attached, app notifications clear it and block or re-allow requests, and an optional
 * static delegate hears about views being activated and deactivated.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.interfaces.AdStaticDelegate;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import org.jsonmap.JSONObject;

public class AdContainer extends LinearLayout implements AdLoadListener {

    /**
     * A one-shot request posted by reset. It clears refreshInstance after requesting, so while one
     * is pending, further resets only update the position.
     */
    private class Refresh implements Runnable {

        @Override
        public void run() {
            requestAd();
            refreshInstance = null;
        }

    }

    public interface AdSizeListener {

        void adSizeChanged(int width, int height);

    }

    /**
     * Shared by every container. It is notified when ad views are added or removed.
     */
    private static AdStaticDelegate staticDelegate = null;

    /**
     * Set once a request is scheduled or started. It is cleared by clear() and by failed
     * preconditions in requestAd. It stops ensureAdRequested from posting duplicates.
     */
    private boolean adRequested;

    private final AdHandler adsHandler;

    private AdViewWrapper adViewWrapper;

    private int topPadding;

    private int bottomPadding;

    /**
     * In milliseconds. A value of zero or less disables refreshAd.
     */
    private int refreshInterval;

    /**
     * The timestamp of the latest refresh scheduling or interval change. Pending refresh runnables
     * compare their own copy with it and quit if it has changed.
     */
    private long refreshToken;

    private AdViewSize smallAdSize;

    private AdViewSize bigAdSize;

    private AdSizeListener adSizeListener;

    private JSONObject metadata;

    /**
     * Only changed by onMeasure on tablets, so other devices always use smallAdSize.
     */
    private boolean smallAds = true;

    private boolean allowAdRequest = true;

    private Refresh refreshInstance;

    public AdContainer(Context context) {
        this(context, null);
    }

    public AdContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // This constructor serves XML inflation and requires the context to be a BaseController,
        // otherwise the cast throws.
        BaseController controller = (BaseController) context;
        adsHandler = controller.manager.getAdHandler();
        setGravity(Gravity.CENTER);
    }

    public AdContainer(Context context, AdHandler adsHandler, JSONObject metadata) {
        super(context);
        this.adsHandler = adsHandler;
        this.metadata = metadata;
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    /**
     * Destroys every child and nulls the wrapper, so a late onAdLoadSuccess discards its view.
     * Resetting adRequested lets the next layout pass request again.
     */
    private void clear() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (staticDelegate != null) {
                staticDelegate.adViewDeactivated(child);
            }
            adsHandler.destroyAdView(child);
        }
        adViewWrapper = null;
        removeAllViews();
        adRequested = false;
    }

    private void ensureAdRequested() {
        if (this.allowAdRequest && !this.adRequested) {
            this.adRequested = true;
            // adRequested is set before posting, so repeated layout passes within the 500 ms delay
            // post nothing more.
            postDelayed(new AdContainerRunnable(this), 500L);
        }
    }

    /**
     * Only when both sizes are set does onMeasure force the height and requestAd write the chosen
     * size into metadata.
     */
    private boolean isHardcoded() {
        return smallAdSize != null && bigAdSize != null;
    }

    private void refreshAd(AdViewWrapper wrapper) {
        if (refreshInterval <= 0 || adsHandler == null || metadata == null) {
            return;
        }
        // For example, a refresh scheduled at 1000 is skipped if setRefreshInterval or another
        // refreshAd call moved the token to 1200 before it ran.
        this.refreshToken = System.currentTimeMillis();
        postDelayed(new Runnable() {

            private final long token = refreshToken;

            @Override
            public void run() {
                if (token != refreshToken) {
                    return;
                }

                // A detached ad view means the container no longer shows this wrapper, so no
                // reload is made.
                if (wrapper == null || wrapper.getAdView().getParent() == null) {
                    return;
                }
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                // With the screen on, nulling the wrapper and the flag makes requestAd build a new
                // wrapper and start a fresh load. With the screen off, it reschedules under a new
                // token and keeps checking every interval.
                if (pm.isScreenOn()) {
                    adViewWrapper = null;
                    adRequested = false;
                    requestAd();
                } else {
                    // screen is off, try again after the next interval
                    refreshAd(wrapper);
                }
            }

        }, refreshInterval);
    }

    public static void setStaticDelegate(AdStaticDelegate staticDelegate) {
        AdContainer.staticDelegate = staticDelegate;
    }

    /**
     * Both exit messages clear the container and block requests until app.launch_from_background
     * allows them again.
     */
    @NotificationMethod(messages = { "app.exit", "app.exit_to_background" })
    public void appExit() {
        clear();
        allowAdRequest = false;
    }

    @NotificationMethod(messages = "app.launch_from_background")
    public void appLaunchFromBackground() {
        allowAdRequest = true;
        ensureAdRequested();
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    @Override
    public void onAdLoadFail() {
        // Copied locally because clear() may null the field before the posted runnable runs.
        AdViewWrapper wrapper = adViewWrapper;
        if (null == wrapper || null == wrapper.getAdView().getParent()) {
            return;
        }
        TroposphereActivity.handler.post(new Runnable() {

            @Override
            public void run() {
                wrapper.setVisibility(View.GONE);
                refreshAd(wrapper);
            }
        });
    }

    @Override
    public void onAdLoadSuccess(View adView) {
        if (getParent() == null) {
            adsHandler.destroyAdView(adView);
            return;
        }

        // Iterates backwards because removeView shifts the indices of later children. The delegate
        // is told after each old view is destroyed.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            adsHandler.destroyAdView(v);
            removeView(v);
            if (staticDelegate != null) {
                staticDelegate.adViewDeactivated(v);
            }
        }

        // clear() has run since the request, so the new view is destroyed instead of added.
        if (null == adViewWrapper) {
            adsHandler.destroyAdView(adView);
            return;
        }

        LinearLayout.LayoutParams params;
        ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
        if (layoutParams == null) {
            // A view without layout params gets a full-width, wrap-height layout. Existing params
            // are converted to LinearLayout params.
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            params = new LinearLayout.LayoutParams(layoutParams);
        }
        params.gravity = Gravity.CENTER;
        addView(adView, params);

        // Records the attached view so that the failure and refresh paths can check whether it
        // still has a parent.
        adViewWrapper.setAdView(adView);

        adView.setVisibility(View.VISIBLE);

        if (staticDelegate != null) {
            staticDelegate.adViewActivated(adView);
        }

        refreshAd(adViewWrapper);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Notifications are bound only while attached. Detaching unbinds them and clears the ads.
        NotificationCenter.bind(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.removeObserver(this);
        clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass can trigger a request, but the adRequested flag limits it to one.
        ensureAdRequested();
        if (changed && adSizeListener != null) {
            adSizeListener.adSizeChanged(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);

        if (smallAdSize != null) {
            smallAdSize.onMeasure(availableWidth);
        }
        if (bigAdSize != null) {
            bigAdSize.onMeasure(availableWidth);
        }

        // Sizes are told the available width first, but only hardcoded containers override the
        // measured height.
        if (!isHardcoded()) {
            return;
        }

        if (Environment.env.isInternetAvailable()) {
            if (Utils.isTablet()) {
                // For example, a measured width of 600 px against a converted big width of 728 px
                // selects the small size.
                smallAds = getMeasuredWidth() < Utils.dp2px(bigAdSize.width);
            }

            AdViewSize ads = smallAds ? smallAdSize : bigAdSize;

            int adHeight = Utils.dp2px(ads.height);


            // For example, if dp2px returns 100 and the saved paddings are 8 and 8, the height
            // becomes 116.
            setMeasuredDimension(getMeasuredWidth(), adHeight + topPadding + bottomPadding);
        } else {
            // Without internet the container collapses to zero height.
            setMeasuredDimension(getMeasuredWidth(), 0);
        }
    }

    @NotificationMethod(messages = "app.orientation_changed")
    public void orientationChanged() {
        clear();
    }

    public void requestAd() {
        TropoLogger.d("GoogleAds", "requesting ad");
        if ((metadata == null) || !this.allowAdRequest) {
            // Clearing the flag lets a later layout pass or notification retry the request.
            this.adRequested = false;
            return;
        }

        if (!Environment.env.isInternetAvailable()) {
            this.adRequested = false;
            return;
        }
        if (adsHandler != null && metadata != null) {
            if (adViewWrapper == null) {
                if (isHardcoded()) {
                    // The size chosen by the last measure pass is stored in metadata each time a
                    // new wrapper is made.
                    metadata.put("size", smallAds ? smallAdSize : bigAdSize);
                }

                adViewWrapper = adsHandler.getAdView(metadata, this,
                        getMeasuredWidth());
                if (adViewWrapper != null) {
                    adRequested = true;
                    adsHandler.startLoad(adViewWrapper);
                }
            } else {
                // An existing wrapper is refreshed in place by the handler rather than replaced.
                adsHandler.refreshAd(adViewWrapper, metadata, this);
            }
        }
    }

    public void reset(Object xpos, boolean topCategory) {
        if (adsHandler == null || metadata == null)
            return;

        // Marking the request as made stops layout passes from posting their own. For example,
        // reset("3", true) when xposition is already "3" posts nothing.
        adRequested = true;
        if (setPos(xpos, topCategory) && refreshInstance == null) {
            postDelayed(refreshInstance = new Refresh(), 500);
        }
    }

    public void savePadding(int left, int top, int right, int bottom) {
        // The saved top and bottom values are added to the forced height in onMeasure.
        setPadding(left, top, right, bottom);
        topPadding = top;
        bottomPadding = bottom;
    }

    public void setAdSizeListener(AdSizeListener adSizeListener) {
        this.adSizeListener = adSizeListener;
    }

    public void setBigAdSize(AdViewSize bigAdSize) {
        this.bigAdSize = bigAdSize;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
        // Null metadata clears the ads. Otherwise a request may be scheduled.
        if (metadata == null) {
            clear();
        } else {
            ensureAdRequested();
        }
    }

    /**
     * Writes the position to metadata "xposition" for top categories, otherwise to tags.pos,
     * creating the tags object if it is missing. Returns true when there was no previous value or
     * the value changed. Metadata must be set.
     */
    public boolean setPos(Object xpos, boolean topCategory) {
        Object oldXPos;
        if (topCategory) {
            oldXPos = metadata.get("xposition");
            metadata.put("xposition", xpos);
        } else {
            JSONObject tags = (JSONObject) metadata.get("tags");
            if (tags == null) {
                tags = new JSONObject();
                metadata.put("tags", tags);
            }
            oldXPos = tags.get("pos");
            tags.put("pos", xpos);
        }
        return oldXPos == null || !xpos.equals(oldXPos);
    }

    public void setRefreshInterval(int interval) {
        // Seconds are converted to milliseconds, so 30 becomes 30000. Moving the token cancels
        // pending refreshes, and a new one is scheduled by the next load result.
        this.refreshInterval = interval * 1000;
        this.refreshToken = System.currentTimeMillis();
    }

    public void setSmallAdSize(AdViewSize smallAdSize) {
        this.smallAdSize = smallAdSize;
    }

}
