/*
 * Static helpers that bind values to Android views. Most of them look the value up through the
 * view's context when that context is a BaseController or Controller, and do nothing otherwise.
 * Values come from three places: the global Config tree addressed through controller.getAddress,
 * the controller's jump resources JSON, and asynchronous state held by the controller. Dimensions
 * are treated as dp and converted with Utils.dp2px before being applied. Image loads go through
 * CacheRequest, with the request kept in the ImageView's tag so a newer binding cancels the older
 * one. Margin, padding and font lookups store their converted result back into the jump resources
 * for reuse.
 */
package com.ralnotor.troposphere.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.Controller;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class BindingAdapters {

    /**
     * Crops the largest centered square out of a bitmap so it can be drawn as a circle; a square
     * input is returned as is. For 400x300 the diameter is 300 and the crop starts at x
     * (400-300)>>1 = 50, y 0.
     */
    private static Bitmap cropBitmap(Bitmap bitmap) {
        if (bitmap.getHeight() == bitmap.getWidth())
            return bitmap;

        int diameter = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - diameter) >> 1,
                (bitmap.getHeight() - diameter) >> 1,
                diameter, diameter);
    }

    // Keeps the existing padding for a side whose value is not positive
    public static void dynamicPadding(View view, int left, int top, int right, int bottom){
        // The current padding is read before any change, and positive arguments are taken as dp
        // and converted. For example, top=8 with the other sides at 0 replaces only the top
        // padding, with dp2px(8).
        int startPaddingLeft = view.getPaddingLeft();
        int startPaddingTop = view.getPaddingTop();
        int startPaddingRight = view.getPaddingRight();
        int startPaddingBottom = view.getPaddingBottom();

        if(top > 0)
            startPaddingTop = Utils.dp2px(top);

        int newPaddingLeft = left > 0 ? Utils.dp2px(left) : startPaddingLeft;
        int newPaddingRight = right > 0 ? Utils.dp2px(right) : startPaddingRight;
        int newPaddingBottom = bottom > 0 ? Utils.dp2px(bottom) : startPaddingBottom;

        view.setPadding(newPaddingLeft, startPaddingTop, newPaddingRight, newPaddingBottom);
    }

    /**
     * An empty color falls back to the Config color at the controller's address for prefix;
     * otherwise the literal color string is parsed. Config.getColor goes through Config.get, so a
     * missing address also triggers the config error dialog.
     */
    public static void setBackgroundColor(View view, String prefix, String color) {
        if (view.getContext() instanceof BaseController) {
            if (TextUtils.isEmpty(color))
                view.setBackgroundColor(Config.getColor(((BaseController)view.getContext()).getAddress(prefix)));
            else
                view.setBackgroundColor(Utils.string2color(color));
        }
    }

    /**
     * Looks up a color string in the controller's jump resources; an empty or missing value leaves
     * the background unchanged.
     */
    public static void setBackgroundColorFromResource(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            BaseController controller = (BaseController) view.getContext();
            String resourceColor =
                    controller.getJumpResources().searchString(resource);

            if (TextUtils.isEmpty(resourceColor))
                return;

            view.setBackgroundColor(Utils.string2color(resourceColor));
        }
    }

    /**
     * Takes a Drawable from the controller's async state under friendlyName; ImageViews receive it
     * as their image, other views as their background. When no value is present, the view is left
     * as is or set to GONE depending on hideIfNotFound.
     */
    public static void setBackgroundFromFriendlyName(View view, String friendlyName, boolean hideIfNotFound) {
        if (view.getContext() instanceof BaseController) {
            BaseController controller = (BaseController) view.getContext();
            Controller.AsyncState state = controller.getAsyncState(friendlyName);
            if (state == null || state.value == null) {
                if (hideIfNotFound)
                    view.setVisibility(View.GONE);
                return;
            }

            if (view instanceof ImageView)
                ((ImageView) view).setImageDrawable((Drawable) state.value());
            else
                view.setBackground((Drawable) state.value());
        }
    }

    /**
     * With isOptional the font object is read with Config.opt, which yields null for a missing
     * path without complaint. Otherwise Config.get is used, which reports a missing key through
     * the config error dialog. A new Font is built on every call, unlike setResourceFont, which
     * reuses one.
     */
    public static void setConfigFont(TextView textView, String prefix, boolean isOptional) {
        if (textView.getContext() instanceof BaseController) {
            BaseController controller = (BaseController) textView.getContext();
            String path = controller.getAddress(prefix);
            JSONObject font = isOptional ? (JSONObject) Config.opt(path) : (JSONObject) Config.get(path);
            Font fontInstance = new Font(font);
            fontInstance.setFont(textView);
        }
    }

    /**
     * Optional reads return defaultValue when the address is missing; required reads go through
     * Config.get and raise the config error dialog instead. Hiding happens only when the resulting
     * text is null.
     */
    public static void setConfigText(TextView textView, String prefix, boolean isOptional, boolean hideIfNotPresent, String defaultValue) {
        if (textView.getContext() instanceof Controller) {
            Controller controller = (Controller) textView.getContext();
            String text = isOptional ?
                    Config.opt(controller.getAddress(prefix), defaultValue) :
                    Config.get(controller.getAddress(prefix));
            if (text == null && hideIfNotPresent)
                textView.setVisibility(View.GONE);

            textView.setText(text);
        }
    }

    /**
     * Only the top margin is replaced, with the size from Config.optSize in pixels; a negative
     * result leaves the margin unchanged. Views whose layout params carry no margins are skipped.
     */
    public static void setConfigTopMargin(View view, String prefix) {
        if (view.getContext() instanceof Controller) {
            Controller controller = (Controller) view.getContext();
            int size = Config.optSize(controller.getAddress(prefix), -1);
            if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
                return;

            if (size >= 0) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                        view.getLayoutParams();
                params.setMargins(params.leftMargin, size, params.rightMargin, params.bottomMargin);
            }
        }
    }

    /**
     * Clearing the image first keeps a reused ImageView from showing its previous picture while
     * the new one loads, and also when the URL cannot be resolved.
     */
    public static void setImageUrl(ImageView imageView, String resourceUrl, boolean circle) {
        imageView.setImageDrawable(null);

        if (imageView.getContext() instanceof BaseController) {
            BaseController controller = (BaseController) imageView.getContext();
            // Resolves resourceUrl against the controller's base location; a null result ends the
            // binding with the view left empty.
            resourceUrl = Utils.realUrl(resourceUrl, controller.getBaseLocation());

            if (resourceUrl == null)
                return;

            // The view's tag holds the request from the last binding; cancelling it stops an older
            // download from overwriting the image set here. The tag is cast to CacheRequest, so it
            // must not be used for anything else on this view.
            CacheRequest previous = (CacheRequest) imageView.getTag();
            if (previous != null) {
                previous.cancel();
            }

            CacheRequest request = new CacheRequest(resourceUrl, new WebCache.AsyncRequestAdapter() {
                @Override
                public void requestFinished(CacheResponse response) {
                    Drawable drawable = (Drawable) response.value;
                    // For circle output the bitmap is cropped to a centered square and the corner
                    // radius set to half its side, so a 300x300 crop gets radius 150 and renders
                    // as a full circle. The cached value is cast to BitmapDrawable here.
                    if (circle) {
                        Bitmap cropped = cropBitmap(((BitmapDrawable) drawable).getBitmap());
                        RoundedBitmapDrawable drawableWrapper =
                                RoundedBitmapDrawableFactory.create(BaseApp.getInstance().getResources(), cropped);
                        drawableWrapper.setCornerRadius(cropped.getHeight() >> 1);
                        drawableWrapper.setAntiAlias(true);
                        drawable = drawableWrapper;
                    }
                    imageView.setImageDrawable(drawable);
                }
            });

            // The request carries the controller's tag and is stored on the view before execute,
            // so a later binding can find and cancel it.
            request.setTag(controller.getTag());
            imageView.setTag(request);
            request.execute();
        }
    }

    public static void setOnItemClickListener(ListView listView, AdapterView.OnItemClickListener onItemClickListener) {
        listView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Fonts are cached in the jump resources under the resource name with dots turned into
     * underscores plus "_Java", e.g. "title.font" becomes "title_font_Java". The first call builds
     * the Font from the JSON found at resource and stores it; later calls with the same resource
     * reuse it. A missing font config leaves the text view unchanged.
     */
    public static void setResourceFont(TextView textView, String resource) {
        if (textView.getContext() instanceof BaseController) {
            BaseController controller = (BaseController) textView.getContext();

            JSONObject jumpResources = controller.getJumpResources();
            String optid = resource.replace('.', '_') + "_Java";

            Font font = (Font) jumpResources.opt(optid);
            if (font == null) {
                JSONObject fontConfig = controller.getJumpResources().searchJSONObject(resource);
                if (fontConfig == null)
                    return;

                font = new Font(fontConfig);
                jumpResources.put(optid, font);
            }

            font.setFont(textView);
        }
    }

    /**
     * Height comes from the jump resources in dp; a missing or non-positive value leaves the view
     * alone. Views without layout params get new WRAP_CONTENT params, so only the height is
     * forced.
     */
    public static void setResourceHeight(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            BaseController controller = (BaseController) view.getContext();
            int height = controller.getJumpResources().searchInt(resource, -1);
            if (height <= 0)
                return;

            ViewGroup.LayoutParams params = view.getLayoutParams();

            if (params == null)
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params.height = Utils.dp2px(height);
            view.setLayoutParams(params);
        }
    }

    /**
     * The resource is cast to a list and passed, with the controller's base location, to
     * Utils.getAlternativeResourceUrl. Unlike setImageUrl, the current image is not cleared and
     * there is no circle option; the same tag-based cancellation applies.
     */
    public static void setResourceImageUrl(ImageView imageView, String resource) {
        if (imageView.getContext() instanceof BaseController) {
            BaseController controller = (BaseController) imageView.getContext();
            String resourceUrl = Utils.getAlternativeResourceUrl((ArrayList) controller.getJumpResources()
                    .search(resource), controller.getBaseLocation());

            if (resourceUrl == null)
                return;

            CacheRequest previous = (CacheRequest) imageView.getTag();
            if (previous != null) {
                previous.cancel();
            }

            CacheRequest request = new CacheRequest(resourceUrl, new WebCache.AsyncRequestAdapter() {
                @Override
                public void requestFinished(CacheResponse response) {
                    imageView.setImageDrawable((Drawable) response.value);
                }
            });

            request.setTag(controller.getTag());
            imageView.setTag(request);
            request.execute();
        }
    }

    /**
     * The resource array holds four dp values in top, right, bottom, left order, as the index
     * mapping in setMargins shows. Any other length, or layout params without margins, leaves the
     * view unchanged.
     */
    public static void setResourceMargin(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            JSONObject jumpResources = ((BaseController) view.getContext()).getJumpResources();
            JSONArray margins = jumpResources.searchJSONArray(resource);
            if (margins == null || margins.length() != 4 || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
                return;

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Converted pixel margins are cached in the jump resources under a key ending in
            // "_JavaMargin", so the dp conversion runs once per resource name. The suffix keeps
            // them apart from padding and font entries built from the same resource.
            String optid = resource.replace('.', '_') + "_JavaMargin";

            int[] cache = (int[]) jumpResources.opt(optid);
            if (cache == null) {
                cache = new int[4];
                for (int i = 0; i < 4; i++)
                    cache[i] = Utils.dp2px(margins.getInt(i));
                jumpResources.put(optid, cache);
            }

            // Example: [8,4,8,4] gives left dp2px(4), top dp2px(8), right dp2px(4) and bottom
            // dp2px(8).
            layoutParams.setMargins(cache[3], cache[0], cache[1], cache[2]);
        }
    }

    /**
     * Uses the same four-value top, right, bottom, left layout and caching as setResourceMargin,
     * under the "_JavaPadding" suffix, but applies the values as padding, so no layout params are
     * needed.
     */
    public static void setResourcePadding(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            JSONObject jumpResources = ((BaseController) view.getContext()).getJumpResources();
            JSONArray paddings = jumpResources.searchJSONArray(resource);
            if (paddings == null || paddings.length() != 4)
                return;

            String optid = resource.replace('.', '_') + "_JavaPadding";

            int[] cache = (int[]) jumpResources.opt(optid);
            if (cache == null) {
                cache = new int[4];
                for (int i = 0; i < 4; i++)
                    cache[i] = Utils.dp2px(paddings.getInt(i));
                jumpResources.put(optid, cache);
            }

            view.setPadding(cache[3], cache[0], cache[1], cache[2]);
        }
    }

    /**
     * The size string has the form WIDTHxHEIGHT in whole dp; e.g. "48x32" gives width dp2px(48)
     * and height dp2px(32). A missing value returns early, and missing layout params are replaced
     * with WRAP_CONTENT ones before both dimensions are set.
     */
    public static void setResourceSize(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            BaseController controller = (BaseController) view.getContext();
            String size = controller.getJumpResources().searchString(resource, null);
            if (size == null) {
                return;
            }

            ViewGroup.LayoutParams params = view.getLayoutParams();

            if (params == null)
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            String[] dim = size.split("x");
            params.width = Utils.dp2px(Integer.parseInt(dim[0]));
            params.height = Utils.dp2px(Integer.parseInt(dim[1]));
            view.setLayoutParams(params);
        }
    }

    /**
     * Sets whatever string the jump resources hold for resource, with no empty-value check.
     */
    public static void setResourceText(TextView textView, String resource) {
        if (textView.getContext() instanceof BaseController) {
            textView.setText(((BaseController) textView.getContext()).getJumpResources().searchString(resource));
        }
    }

    /**
     * Mirrors setResourceHeight for the width: missing or non-positive values are ignored, and
     * missing params are replaced with WRAP_CONTENT ones.
     */
    public static void setResourceWidth(View view, String resource) {
        if (view.getContext() instanceof BaseController) {
            BaseController controller = (BaseController) view.getContext();
            int width = controller.getJumpResources().searchInt(resource, -1);
            if (width <= 0)
                return;

            ViewGroup.LayoutParams params = view.getLayoutParams();

            if (params == null)
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params.width = Utils.dp2px(width);
            view.setLayoutParams(params);
        }
    }

    /**
     * Private constructor; the class exposes only static methods.
     */
    private BindingAdapters() {
    }
}
