/*
 * Static helpers shared across the app: density and unit conversion, URL building, parsing and
 * rewriting, decoding images into drawables sized for the screen, copying and merging JSON trees,
 * network and device checks, user data lookups in local storage, and link styling in text. Many
 * results are computed once and kept in static fields (density, display metrics, tablet flag,
 * storage directory, rewrite patterns, project version); only setRegion clears one of these
 * caches. The static initializer installs a resolver on JSONObject, so the JSON library can
 * convert dp values, turn resource lists into URLs through getAlternativeResourceUrl and realUrl,
 * and pick variant values from the environment. destroyView and the fade helpers do their view
 * work on the main thread, posting through TroposphereActivity.handler when they are called from
 * another thread.
 */
package com.ralnotor.troposphere.utils;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.Defines;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.iab.Base64;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;
import org.jsonmap.JSONTokener;
import org.jsonmap.ValueResolver;

public class Utils
{
	/**
	 * Pseudo-URL in the same localstorage form that Localstorage.get is called with further down.
	 */
	public static final String BOOKMARKS_URL = "http://localstorage/user/bookmarks";
	/**
	 * User record for the default scope; getUserId and getUserLicense build this same path when
	 * given that scope.
	 */
	public static final String USER_DATA_LOCATION = "http://localstorage/haymarket/user/current.json";

	/**
	 * Computed once at class load from 100 dp. Because dp2px reaches getMetrix and
	 * BaseApp.getInstance(), the application instance must already exist when this class is first
	 * touched. The call also fills currentDensity and densityScale as a side effect.
	 */
	public static final int KEYBOARD_VISIBILIT_TRESHOLD = Utils.dp2px(100);
	public static final Typeface DROID_SANS_BOLD = Typeface.create("Droid Sans Bold", Typeface.BOLD);
	public static final Typeface DROID_SANS = Typeface.create("Droid Sans", Typeface.NORMAL);
	private static final String TAG = "utils";
	/**
	 * Literal placeholder segment that realUrl replaces with "/<config shortname>/<project
	 * version>/".
	 */
	private static final String REWRITE_PATTERN = "/$shortname/$version/";

	/**
	 * Zero means not yet computed; getDensity fills it on first use and keeps it for the life of
	 * the process.
	 */
	private static int currentDensity;
	/**
	 * Real dpi divided by the density bucket at or above it, set together with currentDensity;
	 * null until getDensity has run.
	 */
	private static Float densityScale;
	private static DisplayMetrics metrix;
	private static boolean debugEnabled = false;
	private static boolean loggingEnabled = false;
	/**
	 * Boxed so that null means not yet measured; isTablet fills it once from the screen diagonal.
	 */
	private static Boolean tablet;
	private static String deviceType;
	/**
	 * The url_rewrite map from Config. After setUrlRewrite this is the same object that Config
	 * holds; setRegion sets it back to null so the next getConfigPatterns reads it again.
	 */
	private static JSONObject configPatterns;
	private static Boolean permanentMenuKey;
	private static String projectVersion;
	private static String shortName;
	private static String availableDir;

	/**
	 * Keyed by font name only, so the style passed to getFont on the first call for a name decides
	 * the typeface that is cached for that name.
	 */
	private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
	private static final SimpleDateFormat dateFormatLong = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
	/**
	 * Lower-case hex digits indexed by nibble value, used by bytesToHex.
	 */
	private static final char[] hexArray = "0123456789abcdef".toCharArray();
	static
	{
		// Hooks the JSON library into this class: dp conversion, URL resolution and variant
		// selection all go through the methods here.
		JSONObject.valueResolver = new ValueResolver()
		{
			@Override
			public int dpx2px(int v)
			{
				return Utils.dp2px(v);
			}

			@Override
			public String realUrl(Object url, String faqUrl)
			{
				return getAlternativeResourceUrl(url, faqUrl);
			}

			@Override
			public Object resolve(JSONObject dict)
			{
				// Variant lookup. Given {"$var":"mode","on":1,"$default":0} and an environment
				// value "ON" for mode, the value is lower-cased to "on" and 1 is returned. A
				// missing variable or a value with no matching key yields "$default", which is
				// null if that key is absent.
				String varName = dict.getString("$var");
				Object value = Environment.env.search(varName);
				if (value == null)
				{
					return dict.opt("$default");
				}
				String stringValue = value.toString().toLowerCase();
				if (dict.has(stringValue))
				{
					return dict.get(stringValue);
				}
				return dict.opt("$default");
			}
		};
	}

	public static JSONArray activitiesToIds(JSONArray activities)
	{
		// One entry per activity in input order, so duplicate ids are kept; an activity without
		// ActivityId gets optInt's default.
		JSONArray res = new JSONArray();
		for (JSONObject activity: activities.toJSONList())
		{
			res.add(activity.optInt("ActivityId"));
		}
		return res;
	}

	public static JSONArray array(Object ... items)
	{
		// The varargs become the array's elements in order.
		return new JSONArray(Arrays.asList(items));
	}

	/**
	 * BundleToJson
	 */
	public static JSONObject bundleToJson(Bundle bundle)
	{
		// Values are stored exactly as the Bundle holds them, so a nested Bundle stays a Bundle
		// rather than becoming a JSONObject.
		JSONObject json = new JSONObject();
		for (String key : bundle.keySet())
		{
			json.put(key, bundle.get(key));
		}
		return json;
	}

	public static String bytesToHex(byte[] data)
	{
		// Two hex characters per byte. Masking with 0xFF turns negative bytes into 0..255, so byte
		// -96 becomes 160 and is written as "a0".
		char[] hexChars = new char[data.length * 2];
		for ( int j = 0; j < data.length; j++ )
		{
			int v = data[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Remove changesets, old database files and web cache databases, then save the current version.
	 */
	public static void clearCache()
	{
		// The version is saved only after clearDB completes; if clearing throws, the stored
		// version stays old, and isVersionChanged keeps reporting a change on the next check.
		try
		{
			clearDB();
			saveVersion();
		}
		catch (Exception e)
		{
			TropoLogger.e(TAG, e, "Initialization interrupted");
		}
	}

	private static void clearDB() throws Exception
	{
		// The parent of any database path is the app's database directory; mkdirs makes sure that
		// directory exists before its files are listed below.
		File db = BaseApp.getInstance().getDatabasePath("dummy").getParentFile();
		db.mkdirs();
		File changesets = new File(getChangesetsDir());
		if (changesets.exists())
		{
			// Every file in the changesets directory is removed, whatever its name.
			for (File pack : changesets.listFiles())
			{
				pack.delete();
			}
		}

		File oldDb = new File(getOldDatabaseDir());
		// Created before the check, so on a successful mkdirs the loop always runs, emptying the
		// old database directory.
		oldDb.mkdirs();
		if (oldDb.exists())
		{
			for (File file: oldDb.listFiles())
			{
				file.delete();
			}
		}

		for (File file: db.listFiles())
		{
			String fileName = file.getName();
			// Deletes web cache files and SQLite databases: for example "webcache_3" and
			// "main.sqlite" go, while "main.sqlite-journal" stays because it neither contains the
			// prefix nor ends in "sqlite".
			if (fileName.contains("webcache_") || fileName.endsWith("sqlite"))
			{
				boolean result = file.delete();
				if (isLoggingEnabled())
				{
					TropoLogger.v(TAG, "deleted: %b -> %s", result, file.getPath());
				}
			}
		}
	}

	public static Drawable copyDrawable(Drawable original)
	{
		if (original == null)
		{
			return null;
		}
		// A ConstantState gives a new drawable that shares the immutable state but has its own
		// bounds and callbacks; without one, the same instance is returned.
		Drawable.ConstantState constantState = original.getConstantState();
		if (constantState == null)
		{
			return original;
		}
		return constantState.newDrawable();
	}

	public static String createActionUrl(String adapterName, String method, JSONObject params)
	{
		if (params == null)
		{
			return String.format("action://%s/%s", adapterName, method);
		}
		return String.format("action://%s/%s?params=%s", adapterName, method, encode(params.toString()));
	}

	public static String createActionUrl(String adapterName, String method, Object ... params)
	{
		// Varargs form: an empty list gives the same bare URL as a null JSONObject in the overload
		// above; otherwise the items are passed to the JSONObject constructor and serialized into
		// params.
		if (params.length == 0)
		{
			return String.format("action://%s/%s", adapterName, method);
		}
		return String.format("action://%s/%s?params=%s", adapterName, method,
				encode(new JSONObject(params).toString()));
	}

	public static JSONObject createDictFromPath(String uniquePath, Object value)
	{
		JSONObject result = new JSONObject();
		// Each dot-separated segment but the last becomes a nested object: "a.b.c" with 5 gives
		// {"a":{"b":{"c":5}}}. A path with no dots puts the value straight under that key.
		String[] fields = uniquePath.split("\\.");
		JSONObject parent = result;
		for (int i = 0; i < fields.length; i++)
		{
			String name = fields[i];
			if (i == fields.length - 1)
			{
				parent.put(name, value);
			}
			else
			{
				JSONObject newParent = new JSONObject();
				parent.put(name, newParent);
				parent = newParent;
			}
		}
		return result;
	}

	/**
	 * Decodes a URL-encoded UTF-8 string with URLDecoder, without throwing exceptions.
	 *
	 * @return the decoded string, or the source string if it cannot be decoded.
	 */
	public static String decode(String string)
	{
		// URLDecoder turns "+" into a space, so "a%20b+c" becomes "a b c". Malformed escapes such
		// as "%zz" raise IllegalArgumentException, and the input is then returned unchanged.
		if (string == null)
		{
			return null;
		}
		try
		{
			return URLDecoder.decode(string, "utf-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return string;
		}
	}

	public static String decodeParamFromUrl(String url, String paramName)
	{
		// A parameter that is absent gives null from the map, and decode passes null through.
		return decode(parseParameters(url).get(paramName));
	}

	/**
	 * Parse params from url and return them decoded with <em>decode</em> method.
	 *
	 * @see #decode(String)
	 * @see #parseParameters(String)
	 */
	public static HashMap<String, String> decodeParameters(String url)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		if (url == null)
		{
			return parameters;
		}

		// Only text after the last "?" is read, and a "?" at index 0 is ignored. Each pair is
		// split at every "=", so "a?x=1&y&z=p=q" yields x="1" and y="" and skips z entirely,
		// unlike parseParameters, which keeps z="p=q".
		int paramsStartIndex = url.lastIndexOf('?');
		if (paramsStartIndex > 0)
		{
			for (String nameValue : url.substring(paramsStartIndex + 1).split("&"))
			{
				String[] nameAndValue = nameValue.split("=");
				if (nameAndValue.length == 1)
				{
					parameters.put(nameAndValue[0], "");
				}
				else if (nameAndValue.length == 2)
				{
					parameters.put(nameAndValue[0], decode(nameAndValue[1]));
				}
			}
		}

		return parameters;
	}

	public static JSONArray deepCopy(List<Object> list)
	{
		// Maps and lists are rebuilt as fresh JSONObject and JSONArray instances at every level;
		// any other element is shared by reference with the source.
		if (list == null || list.isEmpty())
		{
			return new JSONArray();
		}
		JSONArray result = new JSONArray();
		for (Object item : list)
		{
			Object copy = item;
			if (item instanceof Map)
			{
				copy = deepCopy((Map<String,Object>)item);
			}
			else if (item instanceof List)
			{
				copy = deepCopy((List<Object>)item);
			}
			result.add(copy);
		}
		return result;
	}

	public static JSONObject deepCopy(Map<String, ?> map)
	{
		// Same rules as the list version; keys are assumed to be strings and values of other types
		// are shared, not cloned.
		if (map == null || map.isEmpty())
		{
			return new JSONObject();
		}
		JSONObject result = new JSONObject();
		for (String key : map.keySet())
		{
			Object value = map.get(key);
			Object copy = value;
			if (value instanceof Map)
			{
				copy = deepCopy((Map<String,Object>)value);
			}
			else if (value instanceof List)
			{
				copy = deepCopy((List<Object>)value);
			}
			result.put(key, copy);
		}
		return result;
	}

	public static void destroyView(View view)
	{
		destroyView(view, false);
	}

	public static void destroyView(final View view, final boolean delayForHtml)
	{
		// A null view is ignored. Off the main thread the work is posted, so the view may still be
		// alive when this call returns.
		if (view == null)
		{
			return;
		}
		if (isUiThread())
		{
			destroyViewInUiThread(view, delayForHtml);
		}
		else
		{
			TroposphereActivity.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					destroyViewInUiThread(view, delayForHtml);
				}
			});
		}
	}

	private static void destroyViewInUiThread(View view, boolean delayForHtml)
	{
		// Only WebViews are destroyed. Other leaf views are left untouched, and the tree is walked
		// to find WebViews inside groups.
		if (view instanceof WebView)
		{
			WebView webView = (WebView) view;
			// With delayForHtml, an HtmlView still attached to a window is flagged to destroy
			// itself on detach; otherwise it is destroyed after HtmlView.DESTROY_DELAY.
			if (delayForHtml && webView instanceof HtmlView)
			{
				HtmlView htmlView = (HtmlView) webView;
				if (htmlView.isAttachedToWindowPreKitKat())
				{
					htmlView.setDestroyOnDetachFromWindow();
				}
				else
				{
					htmlView.destroy(HtmlView.DESTROY_DELAY);
				}
			}
			else
			{
				// Other WebViews are taken out of their parent first and then destroyed at once.
				LayoutManager.clearParentView(webView);
				webView.destroy();
			}
		}
		else if (view instanceof ViewGroup && !(view instanceof AdapterView))
		{
			// AdapterViews are skipped entirely, so their recycled children are never walked.
			ViewGroup vg = (ViewGroup) view;
			// Counting down keeps the remaining indices valid if a child is removed from this
			// group while it is being destroyed.
			for (int i = vg.getChildCount() - 1; i >= 0; i--)
			{
				destroyViewInUiThread(vg.getChildAt(i), delayForHtml);
			}
		}
	}

	public static int dp2px(float dp)
	{
		// Scales by densityDpi/160 and truncates toward zero.
		return (int) (dp*getDensity()/DisplayMetrics.DENSITY_DEFAULT);
	}

	public static int dp2px(int dp)
	{
		// Integer arithmetic truncates: at 420 dpi, 10 dp gives 4200/160 = 26 px, not 26.25.
		return dp*getDensity()/DisplayMetrics.DENSITY_DEFAULT;
	}

	public static int dpxString2px(String str)
	{
		// Accepts only values ending in "dpx": "12dpx" and "12 dpx" both become dp2px(12); null,
		// other suffixes and non-integers such as "1.5dpx" give 0.
		if (str != null && str.endsWith("dpx"))
		{
			str = str.substring(0, str.length()-3).trim();
			try
			{
				return Utils.dp2px(Integer.parseInt(str));
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Encoding string to UTF-8 encoder URLEncoder, without throws of exceptions.
	 * <p>
	 * This encoder is not escape all symbols which was escape by URI.encode()!
	 *
	 * @return an string with encoded characters.
	 */
	public static String encode(String string)
	{
		// URLEncoder writes spaces as "+", whereas encodeWithUri writes "%20".
		if (string == null)
		{
			return null;
		}
		try
		{
			return URLEncoder.encode(string, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return string;
		}
	}

	public static String encodeWithUri(String string)
	{
		if (string == null)
		{
			return null;
		}
		// Uri.encode percent-encodes spaces as "%20" and leaves unreserved characters as they are.
		return Uri.encode(string);
	}

	public static JSONArray executeVariants(JSONArray array)
	{
		// Builds a new array with the same order; nested objects and arrays are rebuilt
		// recursively, and other values are copied across as the iteration yields them.
		JSONArray newArray = new JSONArray();
		for (Object value : array)
		{
			Object newValue = value;
			if (value instanceof JSONObject)
			{
				newValue = executeVariants((JSONObject) value);
			}
			else if (value instanceof JSONArray)
			{
				newValue = executeVariants((JSONArray) value);
			}
			newArray.add(newValue);
		}
		return newArray;
	}

	public static JSONObject executeVariants(JSONObject dict)
	{
		// Every key is copied into a new object, with each value read through get and nested
		// containers rebuilt recursively; the source is not modified.
		JSONObject newDict = new JSONObject();
		for (String key : dict.keySet())
		{
			Object value = dict.get(key);
			Object newValue = value;
			if (value instanceof JSONObject)
			{
				newValue = executeVariants((JSONObject) value);
			}
			else if (value instanceof JSONArray)
			{
				newValue = executeVariants((JSONArray)value);
			}
			newDict.put(key, newValue);
		}
		return newDict;
	}

	public static void fadeInView(final View view)
	{
		if (view == null)
		{
			return;
		}
		// Same main-thread test as isUiThread; otherwise the fade is posted to the UI handler.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			uiFadeInView(view);
		}
		else
		{
			TroposphereActivity.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					uiFadeInView(view);
				}
			});
		}
	}

	public static void fadeOutView(final View view)
	{
		if (view == null)
		{
			return;
		}
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			uiFadeOutView(view, true);
		}
		else
		{
			TroposphereActivity.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					uiFadeOutView(view, true);
				}
			});
		}
	}

	public static String format(String format, Object ... args)
	{
		// Fixed English locale, so numbers and separators do not change with the device language.
		return String.format(Locale.ENGLISH, format, args);
	}

	public static String formatDate(long timestamp)
	{
		return dateFormat.format(new Date(timestamp));
	}

	public static String formatDate(Date date)
	{
		return dateFormat.format(date);
	}

	public static String formatDateLong(long timestamp)
	{
		return dateFormatLong.format(new Date(timestamp));
	}

	public static Drawable getAlternativeBitmap(ArrayList<?> urls, String faqUrl,
			HashMap<String, Object> options)
	{
		// Picks the best URL for this device and fetches it through getDrawable; the options map
		// supplies fill_mode for how the bitmap is wrapped.
		return getDrawable(getAlternativeResourceUrl(urls, faqUrl), options);
	}

	public static Drawable getAlternativeBitmap(JSONObject dict, String path, String faqUrl)
	{
		if (dict == null)
		{
			return null;
		}
		// The dict is also passed as the options map, so its own fill_mode key controls the
		// resulting drawable.
		ArrayList<?> list = (ArrayList<?>) dict.searchJSONArray(path);
		return getAlternativeBitmap(list, faqUrl, dict);
	}

	public static String getAlternativeResourceUrl(Object remoteResource)
	{
		return getAlternativeResourceUrl(remoteResource, null);
	}

	public static String getAlternativeResourceUrl(Object remoteResource, String faqUrl)
	{
		// A string is resolved directly, an ArrayList goes through variant selection, and any
		// other type yields null.
		if (remoteResource == null)
		{
			return null;
		}
		if (remoteResource instanceof String)
		{
			return realUrl((String)remoteResource, faqUrl);
		}
		if (remoteResource instanceof ArrayList)
		{
			return getAlternativeResourceUrl((ArrayList<String>)remoteResource, faqUrl);
		}
		return null;
	}

	/**
	 * @param remoteResource list of alternative remote resource URLs with qualifiers
	 *      such as -tablet, -landscape or -hdpi
	 * @param faqUrl base URL the chosen resource is resolved against.
	 * @return one image depend on the density and capabilities of device.
	 */
	public static String getAlternativeResourceUrl(ArrayList<?> remoteResource, String faqUrl)
	{
		// Null input gives null, as does a list emptied by the taboo filter below.
		if (remoteResource == null)
		{
			return null;
		}
		ArrayList<String> toRemove = new ArrayList<>(remoteResource.size());
		// Filtering works on a copy, so the caller's list is not modified.
		ArrayList<String> urls=new ArrayList<String>((ArrayList<String>) remoteResource);

		boolean landscape = BaseApp.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Variants for the other form factor and the other orientation are excluded, along with
		// any marked "-ios".
		String [] taboo = new String[]
			{
				"-ios",
				isTablet()? "-phone": "-tablet",
				landscape? "-portrait": "-landscape"
			};

		// Substring matching: any URL containing a taboo marker anywhere is dropped, and one match
		// is enough.
		for (String url : urls)
		{
			for (String tabooString: taboo)
			{
				if (url.contains(tabooString))
				{
					toRemove.add(url);
					break;
				}
			}
		}
		urls.removeAll(toRemove);
		if (urls.isEmpty())
		{
			return null;
		}

		String[] preferable = new String[] { "-mdpi", "-hdpi", "-xhdpi" };
		String[] altMdpi = new String[] { "-mdpi", "-hdpi", "-xhdpi" };
		String[] altHdpi = new String[] { "-hdpi", "-xhdpi", "-mdpi" };
		String[] altXhdpi = new String[] { "-xhdpi", "-hdpi", "-mdpi" };
		String[] altXxhdpi = new String[] { "-xxhdpi", "-xhdpi", "-hdpi", "-mdpi" };
		String[] altXxxhdpi = new String[] {"-xxxhdpi", "-xxhdpi", "-xhdpi", "-hdpi", "-mdpi"};

		// Buckets are compared against the real densityDpi: 420 dpi is above 320 but not above
		// 480, so the -xxhdpi list applies.
		int density = getDensity();

		if (density > DisplayMetrics.DENSITY_XXHIGH)
		{
			preferable = altXxxhdpi;
		}
		else if (density > DisplayMetrics.DENSITY_XHIGH)
		{
			preferable = altXxhdpi;
		}
		else if (density > DisplayMetrics.DENSITY_HIGH)
		{
			preferable = altXhdpi;
		}
		else if (density > DisplayMetrics.DENSITY_DEFAULT)
		{
			preferable = altHdpi;
		}
		else
		{
			preferable = altMdpi;
		}

		String url = null;
		// The first qualifier in preference order that any URL contains wins, taking the first
		// such URL in list order. For a landscape tablet at 420 dpi, given "a-phone-xhdpi",
		// "a-tablet-hdpi", "a-tablet-xxhdpi" and "a-ios", only the two tablet URLs survive and
		// "a-tablet-xxhdpi" is chosen.
		for (String sd : preferable)
		{
			for (String u : urls)
			{
				if (u.contains(sd))
				{
					url = u;
					break;
				}
			}
			if (url != null)
			{
				break;
			}
		}
		// If no URL carries any density qualifier, the first remaining one is used; either way the
		// result is resolved against faqUrl.
		return url != null? realUrl(url, faqUrl): realUrl(urls.get(0), faqUrl);
	}

	public static String getAlternativeResourceUrl(JSONObject dict, String path, String faqUrl)
	{
		if (dict == null)
		{
			return null;
		}
		// The value at the path is cast to an ArrayList and then handled like any other URL list.
		return getAlternativeResourceUrl((ArrayList<String>)dict.searchJSONArray(path), faqUrl);
	}

	public static CharSequence getApplicationName(Context context)
	{
		final PackageManager pm = context.getPackageManager();
		// Trying to retrieve the application name
		return context.getApplicationInfo().loadLabel(pm);
	}

	public static String getAvailableDir()
	{
		// Chosen once: app-specific external storage when it is mounted and read permission is
		// held, otherwise the internal files directory. Both forms end with "/", which
		// getChangesetsDir and getOldDatabaseDir rely on when they append names.
		if (availableDir == null)
		{
			String path;
			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())
					&& PackageManager.PERMISSION_GRANTED == BaseApp.getInstance()
					.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/Android/data/" + BaseApp.getInstance().getPackageName() + "/";
			}
			else
			{
				path = BaseApp.getInstance().getFilesDir().getAbsolutePath();
				if (!path.endsWith("/"))
				{
					path += "/";
				}
			}
			new File(path).mkdirs();
			availableDir = path;
		}
		return availableDir;
	}

	public static Drawable getBadgeDrawable(int color, int cornerRadius)
	{
		// RoundRectShape takes an x and y radius for each of the four corners, hence eight equal
		// values.
		float[] outerR = new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius };
		ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		shape.getPaint().setColor(color);
		return shape;
	}

	public static int getBrighterColor(int color, float toValue)
	{
		float[] hsv = new float[3];
		// Only the RGB bytes are converted, so alpha is dropped and HSVToColor returns an opaque
		// color; toValue is added to the value (brightness) component.
		Color.RGBToHSV((0xff0000 & color) >> 16, (0x00ff00 & color) >> 8, (0x0000ff & color), hsv);
		hsv[2] += toValue;
		return Color.HSVToColor(hsv);
	}

	static String getChangesetsDir()
	{
		// Package-private helper; clearDB empties this directory.
		return getAvailableDir() + "changesets/";
	}

	public static JSONObject getConfigPatterns()
	{
		// Cached only once Config is initialized; before that, each call returns null and tries
		// again next time.
		if (configPatterns == null && Config.isInitialized())
		{
			configPatterns = (JSONObject) Config.opt("url_rewrite", null);
		}
		return configPatterns;
	}

	public static int getDensity()
	{
		// Example: at 420 dpi the next bucket up is 480, so densityScale = 420/480 = 0.875. At 160
		// dpi or below the divisor is 160, giving 1.0 at 160 and 0.75 at 120.
		if (currentDensity == 0)
		{
			DisplayMetrics metrix = getMetrix();
			currentDensity = metrix.densityDpi;

			float dest = DisplayMetrics.DENSITY_DEFAULT;
			if (currentDensity > DisplayMetrics.DENSITY_XXHIGH)
			{
				dest = DisplayMetrics.DENSITY_XXXHIGH;
			}
			else if (currentDensity > DisplayMetrics.DENSITY_XHIGH)
			{
				dest = DisplayMetrics.DENSITY_XXHIGH;
			}
			else if (currentDensity > DisplayMetrics.DENSITY_HIGH)
			{
				dest = DisplayMetrics.DENSITY_XHIGH;
			}
			else if (currentDensity > DisplayMetrics.DENSITY_DEFAULT)
			{
				dest = DisplayMetrics.DENSITY_HIGH;
			}
			densityScale = currentDensity/dest;
		}
		return currentDensity;
	}

	public static float getDensityScale()
	{
		// Forces getDensity to compute the scale if it has not run yet.
		if (densityScale == null)
		{
			getDensity();
		}
		return densityScale;
	}

	public static String getDeviceType()
	{
		if (deviceType == null)
		{
			// Derived once from isTablet and never recomputed.
			deviceType = isTablet()? "tablet": "phone";
		}
		return deviceType;
	}

	public static Drawable getDrawable(CacheResponse response)
	{
		return getDrawable(response, null);
	}

	/**
	 * Convert CacheResponse to Drawable
	 * @param response Cache response
	 * @param options Options
	 */
	public static Drawable getDrawable(CacheResponse response, HashMap<String, Object> options)
	{
		try
		{
			// Null or invalid responses give null before any decoding takes place.
			if (response == null || !response.isValid())
			{
				return null;
			}

			byte[] data = response.getData();
            Bitmap bitmap =BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null)
			{
				String URL = response.getURL();

				byte[] ninePatchChunk = bitmap.getNinePatchChunk();
				// A compiled nine-patch chunk in the PNG is kept as it is. The density set below
				// is the bucket dpi, for example 420/0.875 = 480, so the drawable shrinks the
				// image by the same 0.875 that scaleBitmapToDensity uses.
				if (NinePatch.isNinePatchChunk(ninePatchChunk))
				{
					// Scaled through the bitmap's density, so the drawable scales the chunk with it.
					bitmap.setDensity(Math.round(getDensity() / getDensityScale()));
					return new NinePatchDrawable(BaseApp.getInstance().getResources(), bitmap, ninePatchChunk, new Rect(), URL);
				}

				// process a resource ending with 9.png as a nine-patch png
				if (response.getURL().endsWith("9.png"))
				{
					// A failed conversion falls through and the image is treated as a plain
					// bitmap.
					try
					{
						return Png2NinePatchConverter.convert(bitmap, URL);
					}
					catch (Exception e)
					{
					}
				}

				if (options != null)
				{
					// Once fill_mode is present, this block always returns: either a nine-patch,
					// or a scaled bitmap that is tiled only for "tile".
					if (options.containsKey("fill_mode"))
					{
						String fillMode = (String) options.get("fill_mode");
						if (fillMode.equals("ninepatch"))
						{
							try
							{
								return Png2NinePatchConverter.convert(bitmap, URL);
							}
							catch (Exception e)
							{
							}
						}

						// Scaled before wrapping, so the drawable's intrinsic size reflects
						// densityScale.
						bitmap = scaleBitmapToDensity(bitmap);
						BitmapDrawable image = new BitmapDrawable(BaseApp.getInstance().getResources(), bitmap);
						if (fillMode.equals("tile"))
						{
							image.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
							return image;
						}
						return image;
					}
				}

				// Default path: the bitmap is shrunk by densityScale, for example 100x100 px
				// becomes about 88x88 at 420 dpi.
				bitmap = scaleBitmapToDensity(bitmap);
				return new BitmapDrawable(BaseApp.getInstance().getResources(), bitmap);
			}
		}
		catch (OutOfMemoryError e)
		{
		}
		// Reached when the bytes cannot be decoded or when memory runs out while decoding or
		// scaling.
		return null;
	}

	public static Drawable getDrawable(String URL)
	{
		return getDrawable(URL, null);
	}

	public static Drawable getDrawable(String URL, HashMap<String, Object> options)
	{
		if (URL == null)
		{
			return null;
		}
		// Looks the URL up through WebCache and converts whatever response comes back.
		return getDrawable(WebCache.getInstance().get(URL), options);
	}

	public static long getFirstInstallationTime()
	{
		Context context = BaseApp.getInstance();
		String packageName = context.getPackageName();
		try
		{
			// When the package lookup fails, the current time is returned instead, so callers
			// always get a timestamp.
			return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
		}
		catch (android.content.pm.PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return System.currentTimeMillis();
		}
	}

	/**
	 * Get font by name without applying a specific style.
	 * @see {@link #getFont(String, int)}
	 * @param name font family name
	 * @return needed font
	 */
	public static Typeface getFont(String name)
	{
		// -1 leaves the typeface in whatever style it was loaded with.
		return getFont(name, -1);
	}

	/**
	 * Get font by name. Firstly try to load fonts/&lt;name&gt;.ttf from the assets
	 * and fallback to native {@link Typeface#create(String, int)}.
	 * <p>If you need not style font specific (bold or normal) uses -1 style identifier
	 * 
	 * @param name Font name. Case sensitive for fallback. 
	 * @param style identifier. -1 of omitted.
	 * @return needed font 
	 */
	public static Typeface getFont(String name, int style)
	{
		// A null name returns the default typeface without touching the cache.
		if (name == null)
		{
			return Typeface.DEFAULT;
		}
		// Later calls for the same name return the cached typeface, whatever style they ask for.
		Typeface font = typefaces.get(name);
		if (font == null)
		{
			Typeface newFont = null;
			AssetManager assets = BaseApp.getInstance().getAssets();
			try
			{
				String fontPath = String.format("fonts/%s.ttf", name);
				// Opening and closing the asset first turns a missing font file into an
				// IOException, which leads to the system fallback below.
				assets.open(fontPath).close();
				newFont = Typeface.createFromAsset(assets, fontPath);
			}
			catch (NullPointerException e)
			{
			}
			catch (IOException e)
			{
			}
			// System fallback: the name is passed to Typeface.create, as bold when it contains
			// "bold" in any case.
			if (newFont == null)
			{
				newFont = Typeface.create(name, name.toLowerCase().contains("bold")? Typeface.BOLD : Typeface.NORMAL);
			}

			// A non-negative style derives a styled copy before it is cached.
			if (style >= 0)
			{
				newFont = Typeface.create(newFont, style);
			}
			font = newFont;
			typefaces.put(name, font);
		}
		return font;
	}

	public static String getFragment(String uri)
	{
		// Uses the first "#" and keeps any query after it: "p#sec?x=1" gives "sec?x=1". Returns
		// null when there is no "#".
		int paramStars = uri.indexOf('#');
		if (paramStars >= 0)
		{
			return uri.substring(paramStars + 1);
		}
		return null;
	}

	public static String getFragmentWithoutParams(String uri)
	{
		String source = null;
		int paramStars = uri.indexOf('#');
		if (paramStars >= 0)
		{
			// Searches for "?" only after the "#", so "p#sec?x=1" gives "sec"; a query before the
			// "#" is not cut.
			int paramEnd = uri.indexOf('?', paramStars);
			if (paramEnd > 0)
			{
				source = uri.substring(paramStars + 1, paramEnd);
			}
			else
			{
				source = uri.substring(paramStars + 1);
			}
		}
		return source;
	}

	public static Object getFromMap(String path, Object table)
	{
		if (table == null)
		{
			return null;
		}
		// Dots separate keys, and "name[i]" indexes a list: "items[1].title" reads map.items, then
		// element 1, then its title. A null link part-way gives null; a wrong type or an index out
		// of range throws.
		String[] keys = path.split("\\.");
		Object res = null;
		Pattern p = Pattern.compile("(.*?)\\[(\\d+)\\]");
		for (int i = 0; i < keys.length; i++)
		{
			if (table == null)
			{
				return null;
			}
			String key = keys[i];
			Matcher m = p.matcher(key);
			if (m.matches())
			{
				String group = m.group(1);
				int num = Integer.parseInt(m.group(2));
				if (i == keys.length - 1)
				{
					res = ((ArrayList<Object>) ((HashMap<String, Object>)table).get(group)).get(num);
				}
				else
				{
					table = ((ArrayList<Object>) ((HashMap<String, Object>)table).get(group)).get(num);
				}
			}
			else
			{
				if (i == keys.length - 1)
				{
					res=  ((HashMap<String, Object>)table).get(key);
				}
				else
				{
					table=  ((HashMap<String, Object>)table).get(key);
				}
			}

		}

		return res;
	}

	public static Drawable getGlossyBackground(int color, int height)
	{
		// A one-pixel-wide strip meant to be stretched horizontally as a background.
		if (height <= 0)
		{
			//If height of container is not known, set height as ToolBarHeight
			height = Utils.dp2px(44);
		}
		Bitmap bitmap = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		paint.setStyle(Paint.Style.FILL);
		// The whole strip is filled with the color brightened by 0.01.
		paint.setColor(getBrighterColor(color, 0.01f));
		canvas.drawRect(new Rect(0, 0, 1, height), paint);
		// The top half is overdrawn with a gradient from +0.3 to +0.1 brightness, giving the
		// glossy upper band.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {getBrighterColor(color, 0.3f), getBrighterColor(color, 0.1f)} );
		gradient.setCornerRadius(0);
		gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gradient.setBounds(0, 0, 1, height >> 1);
		gradient.draw(canvas);
		return new BitmapDrawable(BaseApp.getInstance().getResources(), bitmap);
	}

	public static int getGravity(String align)
	{
		if (align == null)
		{
			return Gravity.LEFT;
		}
		int gravity = Gravity.LEFT;
		// Unknown values and null both give LEFT.
		switch (align)
		{
		case "center":
			gravity = Gravity.CENTER_HORIZONTAL;
			break;
		case "right":
			gravity = Gravity.RIGHT;
			break;
		case "left":
			gravity = Gravity.LEFT;
			break;
		}
		return gravity;
	}

	/**
	 * Case insensitive search of first occurrence of name parameter from text. First found parameter is always returned
	 * 
	 * @param text source string with header
	 * @param name name of needed parameter
	 * @return trimmed part of text which matched sequence
	 */
	public static String getHeader(String text, String name)
	{
		// Example: text "Content-Type: text/html\r\nX: y" with name "content-type" finds the
		// header at 0; the value starts after the ":", leading spaces are skipped and the trailing
		// "\r" is trimmed, giving "text/html". The name must be lower case because indexOf
		// compares it against lower-cased text.
		if (text == null || name.length() > text.length())
		{
			return null;
		}
		int headerStart = indexOf(text, name);
		int headerNameLen = name.length();
		if (headerStart >= 0)
		{
			int headerEnd = text.indexOf('\n', headerStart);
			if (headerEnd < 0)
			{
				headerEnd = text.length();
			}
			// The +1 steps over the ":" that indexOf requires right after the name.
			int valueStart = headerStart + headerNameLen + 1;
			while (valueStart < headerEnd && Character.isWhitespace(text.charAt(valueStart)))
			{
				valueStart++;
			}
			while (headerEnd > valueStart && Character.isWhitespace(text.charAt(headerEnd - 1)))
			{
				headerEnd--;
			}
			return text.substring(valueStart, headerEnd);
		}
		return null;
	}

	/**
	 * Returns the connection type: "wifi", "carrier_network" or "none".
	 */
	public static String getInternetType()
	{
		try
		{
			// Wi-Fi is checked first, so a device with both Wi-Fi and mobile data reports "wifi";
			// any exception reports "none".
			if (isWiFiConnected())
			{
				return "wifi";
			}

			boolean is3G = false;

			ConnectivityManager cm = (ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null && mobile.isConnectedOrConnecting())
			{
				is3G = true;
			}

			if (is3G)
			{
				return "carrier_network";
			}
			return "none";
		}
		catch (Exception e)
		{
			return "none";
		}
	}

	public static Object getJsonFromResponse(InputStream stream) throws IOException
	{
		// The text is already trimmed, so a leading "[" selects an array; anything else is parsed
		// as an object, and parse errors give null.
		String response = getStringFromResponse(stream);
		if (response == null)
		{
			return null;
		}
		try
		{
			if (response.startsWith("["))
			{
				return new JSONArray(response);
			}
			return new JSONObject(response);
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	public static String getLastPathComponent(String uri)
	{
		return getLastPathComponent(uri, false);
	}

	public static String getLastPathComponent(String uri, boolean hasParams)
	{
		// Query and fragment are removed only when hasParams is set; otherwise they stay part of
		// the last segment.
		String source = uri;
		if (hasParams)
		{
			source = removeParams(source);
			source = removeFragment(source);
		}
		// split drops trailing empty strings, so "a/b/" gives "b", and "/" gives an empty array
		// and therefore null.
		String[] components = source.split("/");
		if (components.length > 0)
		{
			return components[components.length-1];
		}
		return null;
	}

	public static String getLastPathComponent(URI uri)
	{
		// Only the path part of the URI is used, so query and fragment never appear in the result.
		String path = uri.getPath();
		return getLastPathComponent(path);
	}

	public static long getLastUpdateTime()
	{
		// The persisted value is in seconds and is converted to milliseconds; zero or a missing
		// value falls back to the first_run entry, returned as stored.
		Number lastUpdate = (Number) Environment.env.search("persist.background_update.last_update_date", null);
		if (lastUpdate != null && lastUpdate.longValue() > 0)
		{
			return lastUpdate.longValue() * 1000L;
		}

		return (Long) Environment.env.get("first_run");
	}

	public static Class getMainActivityClass(Context context)
	{
        try
        {
            // Any failure, including a null name when no activity matched, falls back to
            // Context.class.
            return Class.forName(getMainActivityName(context));
        }
        catch (Exception e)
        {
            return Context.class;
        }
	}

	public static String getMainActivityName(Context context) throws PackageManager.NameNotFoundException
	{
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);

		PackageManager pm = context.getPackageManager();
		final String pName = context.getPackageName();
		PackageInfo info = pm.getPackageInfo(pName, PackageManager.GET_ACTIVITIES);
		if (info == null)
		{
			return null;
		}
		ActivityInfo[] infos = info.activities;
		if (infos == null)
		{
			return null;
		}

		// Returns the first activity in the package's activity list whose class name starts with
		// the package name.
		for (ActivityInfo activityInfo : infos)
		{
			String activityName = activityInfo.name;
			if (activityName != null && activityName.startsWith(pName))
			{
				return activityName;
			}
		}

		return null;
	}

	public static HashMap<String, Object> getMapFromJsonResponse(InputStream stream) throws IOException
	{
		// Only object responses are returned; arrays and parse failures give null.
		Object userInfo = getJsonFromResponse(stream);
		if (userInfo instanceof JSONObject)
		{
			return (JSONObject) userInfo;
		}
		return null;
	}

	public static int getMaxActionItemsVisible(boolean hasSearch, int searchMinWidth, int itemsCount)
	{
		// Example at 1080 px wide and 420 dpi with no search: 56 dp = 147 px, 50 dp = 131 px, so
		// (1080 - 131)/147 = 6 slots. With 8 items and no hardware menu key, one slot is given up
		// for the overflow button, so the result is 5.
		int width = getMetrix().widthPixels;
		int defaultMenuItemSize = dp2px(56);
		int availableSpace = width - dp2px(50);
		if (hasSearch)
		{
			if (searchMinWidth <= 0)
			{
				availableSpace -= defaultMenuItemSize;
			}
			else
			{
				availableSpace -= searchMinWidth;
			}
		}
		int calculatedVisibleItems = availableSpace/defaultMenuItemSize;
		if (calculatedVisibleItems < itemsCount
				&& !hasPermanentMenuKey())
		{
			calculatedVisibleItems--;
		}
		return Math.min(itemsCount, calculatedVisibleItems);
	}

	public static DisplayMetrics getMetrix()
	{
		if (metrix == null)
		{
			// Cached once, so every later caller gets this same DisplayMetrics object.
			metrix = BaseApp.getInstance().getResources().getDisplayMetrics();
		}
		return metrix;
	}

	public static String getOldDatabaseDir()
	{
		return getAvailableDir() + "db/";
	}

	public static JSONArray getPaidActivities(JSONObject userData)
	{
		// Flattens all activities from every order; the first occurrence of each ActivityId wins,
		// and entries marked IsForApp=false are skipped (a missing flag counts as true).
		final JSONArray res = new JSONArray();
		if (userData == null)
		{
			return res;
		}
		JSONArray orderHistory = userData.optJSONArray("OrderHistory");
		if (orderHistory != null)
		{
			TreeSet<Integer> ids = new TreeSet<Integer>();
			for (JSONObject order: orderHistory.toJSONList())
			{
				JSONArray activities = order.optJSONArray("Activities");
				if (activities == null)
				{
					continue;
				}
				for (JSONObject activity: activities.toJSONList())
				{
					if (!activity.optBoolean("IsForApp", true))
					{
						continue;
					}
					// TreeSet.add returns false for an id that was already seen, which skips later
					// duplicates.
					if (!ids.add(activity.optInt("ActivityId")))
					{
						continue;
					}
					// ExpirationDate is in seconds. When present, a formatted copy is written into
					// the same activity object, so the caller's userData is changed too.
					long expirationDate = activity.optLong("ExpirationDate", -1);
					// ExpirationDate is optional
					if (expirationDate > 0)
					{
						activity.put("ExpirationDateFormatted", formatDate(expirationDate * 1000));
					}
					res.add(activity);
				}
			}
		}
		return res;
	}

	public static String getPath(String uriAsString)
	{
		try
		{
			return new URI(uriAsString).getPath();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		return uriAsString;
	}

	public static String getProjectVersion()
	{
		// Both this and getShortName come from one parse of the initial URL; if it does not match,
		// they stay null and the parse is repeated on each call.
		if (projectVersion == null)
		{
			parseInitialUrl();
		}
		return projectVersion;
	}

	public static ImageView.ScaleType getScaleType(String mode)
	{
		// Null and unknown modes map to CENTER_CROP, the same as "ScaleAspectFill".
		if (mode == null || mode.equals("ScaleAspectFill"))
		{
			return ImageView.ScaleType.CENTER_CROP;
		}
		if (mode.equals("ScaleAspectFit"))
		{
			return ImageView.ScaleType.CENTER_INSIDE;
		}
		if (mode.equals("ScaleToFill"))
		{
			return ImageView.ScaleType.FIT_XY;
		}
		return ImageView.ScaleType.CENTER_CROP;
	}

	public static int getSearchMaxWidth(int itemsCount)
	{
		// Example at 1080 px and 420 dpi with 3 items: available = 1080 - 147 = 933 and all items
		// take 441, so the search gets max(420, 492) = 492. All 3 items fit, and the result is
		// min(933 - 441, 840) = 492 px.
		int availableSpace = getMetrix().widthPixels - dp2px(56);
		int defaultMenuItemSize = dp2px(56);
		int allItemsWidth = itemsCount * defaultMenuItemSize;
		int visibleItems = getMaxActionItemsVisible(true, Math.max(dp2px(160), availableSpace - allItemsWidth), itemsCount);
		return Math.min(availableSpace - Math.min(visibleItems * defaultMenuItemSize, allItemsWidth), dp2px(320));
	}

	public static String getShortName()
	{
		if (shortName == null)
		{
			parseInitialUrl();
		}
		return shortName;
	}

	public static double getSizeInInches()
	{
		DisplayMetrics metrix = getMetrix();
		// Screen diagonal in inches: width and height are each divided by their own axis dpi
		// before Pythagoras.
		return Math.sqrt(Math.pow(metrix.widthPixels / metrix.xdpi, 2)
				+ Math.pow(metrix.heightPixels / metrix.ydpi, 2));
	}

	public static int getStatusBarHeight()
	{
		Resources resources = BaseApp.getInstance().getResources();
		// Looks up the platform dimension by name and returns 0 when it does not exist.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
	}

	public static String getStringFromResponse(InputStream stream) throws IOException
	{
		// Decoded with the platform default charset and trimmed; a null stream yields an empty
		// string, not null.
		byte[] data = readDataFromStream(stream);
		if (data == null)
		{
			return null;
		}
		return new String(data).trim();
	}

	public static String getUserCountryCode()
	{
		// Prefers the country from the stored license and falls back to the device locale. "GB" is
		// reported as "UK", and anything other than US, UK, CA or IN, including an empty locale
		// country, becomes "ROW".
		String countryCode = null;
		try
		{
			JSONObject license = getUserLicense();
			if (license != null)
			{
				countryCode = (String) license.search("Address.Country.Name");
			}
		}
		catch (NullPointerException e)
		{
		}
		if (countryCode == null)
		{
			countryCode = Locale.getDefault().getCountry().toUpperCase();
		}
		if (countryCode.equals("GB"))
		{
			countryCode = "UK";
		}
		if (!countryCode.equals("US") && !countryCode.equals("UK") && !countryCode.equals("CA") && !countryCode.equals("IN"))
		{
			return "ROW";
		}
		return countryCode;
	}

	public static String getUserId()
	{
		// Uses the default scope, with URL encoding on and null when there is no user.
		return getUserId(null, true);
	}

	public static String getUserId(String defaultId)
	{
		return getUserId(defaultId, true);
	}

	public static String getUserId(String scope, String defaultId, boolean encoded)
	{
		try
		{
			// The id is returned URL-encoded when encoded is true. A missing or empty record, or a
			// JSON or encoding error, returns defaultId.
			byte[] userData = Localstorage.get(String.format("http://localstorage/%s/user/current.json", scope));
			if (userData != null && userData.length > 0)
			{
				JSONObject user = new JSONObject(new String(userData));
				if (encoded)
				{
					return URLEncoder.encode(user.getString("id"), "UTF-8");
				}
				return user.getString("id");
			}
		}
		catch (UnsupportedEncodingException | JSONException e)
		{
		}
		return defaultId;
	}

	public static String getUserId(String defaultId, boolean encoded)
	{
		return getUserId("haymarket", defaultId, encoded);
	}

	public static String getUserId(boolean encoded)
	{
		return getUserId(null, encoded);
	}

	public static JSONObject getUserLicense()
	{
		return getUserLicense("haymarket");
	}

	private static JSONObject getUserLicense(String scope)
	{
		try
		{
			// Two lookups: the user record supplies the id, which is URL-encoded into the account
			// details path; either file missing or empty gives null.
			byte[] userData = Localstorage.get(String.format("http://localstorage/%s/user/current.json", scope));
			if (userData != null && userData.length > 0)
			{
				byte[] details = Localstorage.get(String.format("http://localstorage/%s/%s/account_details.json", scope,
						URLEncoder.encode(new JSONObject(userData).getString("id"), "UTF-8")));
				if (details != null && details.length != 0)
				{
					return new JSONObject(new String(details));
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return null;
	}

	public static String getVendorId()
	{
		Context context = BaseApp.getInstance();
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Some devices report this same id, so a generated identifier is used instead
		if (androidId != null && !androidId.equals("9774d56d682e549c"))
		{
			return androidId;
		}
		// The fallback identifier is generated once and persisted in private preferences, so it
		// stays the same until app data is cleared.
		SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		String identifier = preferences.getString("identifier", null);
		if (identifier == null)
		{
			identifier = UUID.randomUUID().toString();
			preferences.edit().putString("identifier", identifier).apply();
		}
		return identifier;
	}

	public static boolean hasPermanentMenuKey()
	{
		// Read once from ViewConfiguration and reused afterwards.
		if (permanentMenuKey == null)
		{
			permanentMenuKey = ViewConfiguration.get(BaseApp.getInstance()).hasPermanentMenuKey();
		}
		return permanentMenuKey;
	}

	public static int in2px(float inches)
	{
		// Uses the horizontal dpi only and truncates.
		return (int) (inches * getMetrix().xdpi);
	}

	/**
	 * Case-insensitive search for a header name at the start of a line followed by ':'.
	 * Characters are lower-cased one by one with Character.toLowerCase instead of the
	 * locale-dependent String.toLowerCase(). The needle must be lower case.
	 */
	private static int indexOf(String str, String needle)
	{
		// Scans for the first character of the needle, then accepts a hit only at the start of the
		// text or right after "\r" or "\n", with the remaining characters matching and ":" right
		// after. For "a: 1\nbc: 2" and "bc", index 5 is returned.
		final char firstNeddleSym = needle.charAt(0);
		final int neddleLen = needle.length();
		char sym;
		int index = 0;
		// The name and the ':' after it must fit in str.
		final int endIndex = str.length() - neddleLen - 1;
		while (index <= endIndex)
		{
			// Fast-forward to the next position whose lower-cased character equals the needle's
			// first character.
			if (lower(str, index) != firstNeddleSym)
			{
				while (++index <= endIndex && lower(str, index) != firstNeddleSym)
				{
					;
				}
			}
			if (index <= endIndex)
			{
				sym = index == 0? '\n': str.charAt(index - 1);
				if (sym == '\n' || sym == '\r')
				{
					// Compares needle characters 1..n-1 against the text; i reaches end only when
					// all of them match.
					int i = index + 1;
					int end = i + neddleLen - 1;
					for (int j = 1; i < end && lower(str, i) == needle.charAt(j); i++, j++)
					{
						;
					}
					// The header name must be followed directly by ":", so "content-types:" does
					// not match "content-type".
					if (i == end && str.charAt(i) == ':')
					{
						return index;
					}
				}
			}
			index++;
		}
		return -1;
	}

	public static boolean isAmazonDevice()
	{
		// Compared case-insensitively against a single fixed manufacturer name.
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon"))
		{
			return true;
		}
		return false;
	}

	public static boolean isDebugEnabled()
	{
		return debugEnabled;
	}

	public static void setDebugEnabled(boolean enabled)
	{
		// Turning debug on or off always sets logging to the same value.
		debugEnabled = loggingEnabled = enabled;
	}

	public static boolean isInternetAvailable()
	{
		try
		{
			// True when any of mobile, Wi-Fi or the active network is connected or connecting; any
			// exception counts as offline.
			ConnectivityManager cm = (ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean is3G = false;
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null && mobile.isConnectedOrConnecting())
			{
				is3G = true;
			}
			boolean wifi = isWiFiConnected();

			boolean isOther = false;
			NetworkInfo active = cm.getActiveNetworkInfo();
			if (active != null && active.isConnectedOrConnecting())
			{
				isOther = true;
			}
			return is3G || wifi || isOther;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean isLoggingEnabled()
	{
		return loggingEnabled;
	}

	public static boolean isRunningOnEmulator()
	{
		// Heuristics on build properties; true if any single marker matches.
		return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
	}

	public static boolean isStoreVersion(Context context)
	{
		try
		{
			// A non-empty installer package means the app came through a store; null, an empty
			// value or any error gives false.
			return !TextUtils.isEmpty(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
		}
		catch (Throwable e)
		{
			//Ignore unable difficulties with version determination.
		}
		return false;
	}

	public static boolean isTablet()
	{
		if (tablet == null)
		{
			// A diagonal above 6.5 inches counts as a tablet; the answer is cached for the
			// process.
			double inches = Utils.getSizeInInches();
			tablet = inches > 6.5;
		}
		return tablet;
	}

	public static boolean isUiThread()
	{
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static boolean isVersionChanged()
	{
		Context context = BaseApp.getInstance();
		// No stored version counts as changed. Otherwise the major.minor prefix of versionName,
		// "4.1" for "4.1.7", is compared with the stored value; a versionName without a third part
		// never reports a change.
		String oldVersion = context.getSharedPreferences("db", Context.MODE_PRIVATE).getString("current_project_version", null);
		if (oldVersion == null)
		{
			return true;
		}
		try
		{
			String packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			Pattern pattern = Pattern.compile("(\\d+\\.\\d+)\\..*");
			Matcher matcher = pattern.matcher(packageVersion);
			if (matcher.matches())
			{
				String currentVersion = matcher.group(1);
				if (!currentVersion.equals(oldVersion))
				{
					return true;
				}
			}
		}
		catch (android.content.pm.PackageManager.NameNotFoundException e)
		{
			// Package exists, exception can be occurred only when used not existent package name;
		}
		return false;
	}

	public static boolean isWiFiConnected()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null && wifi.isConnectedOrConnecting())
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}
		return false;
	}

	/**
	 * joins any collection with glue
	 */
	public static String join(Collection<?> s, String delimiter)
	{
		// A delimiter goes before each item once the builder is non-empty, so leading empty items
		// add no delimiter: "", "a" joins to "a".
		StringBuilder builder = new StringBuilder();
		Iterator<?> iter = s.iterator();
		while (iter.hasNext())
		{
			if (builder.length() > 0)
			{
				builder.append(delimiter);
			}
			builder.append(iter.next());
		}
		return builder.toString();
	}

	public static JSONObject json(Object ... items)
	{
		// The varargs are handed to the JSONObject constructor unchanged.
		return new JSONObject(items);
	}

	public static JSONArray json2list(String json)
	{
		try
		{
			// Any parse failure, including null input, gives an empty array instead of an
			// exception.
			return new JSONArray(json);
		}
		catch (Exception jsone)
		{
			return new JSONArray();
		}
	}

	public static JSONObject jsonString2map(String json)
	{
		try
		{
			// Any parse failure gives an empty object.
			return new JSONObject(json);
		}
		catch (Exception jsone)
		{
			return new JSONObject();
		}
	}

	/**
	 * converting java List to JSONArray
	 */
	private static JSONArray list2json(List<?> list) throws JSONException
	{
		// Nested lists and maps are converted recursively; other items are added as they are.
		JSONArray json = new JSONArray();
		for (Object item : list)
		{
			if (item instanceof List)
			{
				json.put(list2json((List<?>) item));
			}
			else if (item instanceof Map)
			{
				json.put(map2json((Map<?, ?>) item));
			}
			else
			{
				json.put(item);
			}
		}
		return json;
	}

	/**
	 * analog for String.toLowerCase().charAt(int index) in Turkish locales method toLowerCase return
	 * incorrect results
	 */
	private static char lower(String s, int i)
	{
		// Lowers one char with Character.toLowerCase, which does not depend on the locale.
		return Character.toLowerCase(s.charAt(i));
	}

	/**
	 * converting java Map to JSONObject
	 */
	public static JSONObject map2json(Map<?, ?> map) throws JSONException
	{
		// Keys are cast to String, so a map with non-string keys throws ClassCastException.
		JSONObject json = new JSONObject();
		for (Object key : map.keySet())
		{
			Object value = map.get(key);
			if (value instanceof List)
			{
				json.put((String) key, list2json((List<?>) value));
			}
			else if (value instanceof Map)
			{
				json.put((String) key, map2json((Map<?, ?>) value));
			}
			else
			{
				json.put((String) key, value);
			}
		}
		return json;
	}

	public static JSONObject mapFromArray(Object ... items)
	{
		return new JSONObject(items);
	}

	public static String md5(byte[] data)
	{
		try
		{
			// BigInteger.toString drops leading zeros, so a digest starting with a zero byte gives
			// fewer than 32 hex characters.
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.update(data);
			byte[] messageDigest = algorithm.digest();
			BigInteger bigInt = new BigInteger(1, messageDigest);
			return bigInt.toString(16);
		}
		catch (NoSuchAlgorithmException e)
		{
			TropoLogger.e(TAG, e, "MD5");
		}
		return "";
	}

	public static void merge(JSONObject existedDict, JSONObject newDict)
	{
		// Copies keys that are absent (null) in existedDict and recurses when both sides hold
		// objects; in every other case the existing value is kept, so existing data always wins.
		if (existedDict == null || newDict == null)
		{
			return;
		}

		for (String key : newDict.keySet())
		{
			Object newValue = newDict.get(key);
			Object existedValue = existedDict.get(key);
			if (existedValue == null)
			{
				existedDict.put(key, newValue);
			}
			else if (existedValue instanceof JSONObject && newValue instanceof JSONObject)
			{
				merge(existedDict.getJSONObject(key), (JSONObject)newValue);
			}
		}
	}

	public static void notifyAsyncListener(final WebCache.AsyncRequestListener listener, final CacheResponse response)
	{
		// The response is processed on the calling thread, then the callback is posted to the UI
		// thread; a cancelled action listener gets no callback.
		if (listener == null)
		{
			return;
		}

		Utils.processResponse(response, null, response.getContentType());
		TroposphereActivity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if ((listener instanceof NavigationManager.ActionRequestListener)
						&& ((NavigationManager.ActionRequestListener)listener).isCancelled())
				{
					return;
				}
				if (response.isError)
				{
					listener.requestFailed(response);
				}
				else
				{
					listener.requestFinished(response);
				}
			}
		});
	}

	private static void parseInitialUrl()
	{
		Pattern pattern = Pattern.compile(".*?(\\w+)/(\\d+.\\d+).*?");
		Matcher matcher = pattern.matcher(Config.getInitialUrl());
		if (matcher.matches())
		{
			shortName = matcher.group(1);
			projectVersion = matcher.group(2);
		}
	}

	/**
	 *
	 * returned map null safe and always return the map object
	 *
	 * @param url URI that can contains "args" substring
	 * @return parameter map, or an empty map.
	 */
	public static HashMap<String, String> parseParameters(String url)
	{
		// Values are kept raw (not decoded). Only the first "=" splits a pair, so "z=p=q" gives
		// z="p=q", and a bare name maps to "".
		HashMap<String, String> parameters = new HashMap<>();
		if (url == null)
		{
			return parameters;
		}

		int paramsStartIndex = url.lastIndexOf('?');
		if (paramsStartIndex > 0)
		{
			for (String nameValue : url.substring(paramsStartIndex + 1).split("&"))
			{
				String[] nameAndValue = nameValue.split("=", 2);
				if (nameAndValue.length == 1)
				{
					parameters.put(nameAndValue[0], "");
				}
				else if (nameAndValue.length == 2)
				{
					parameters.put(nameAndValue[0], nameAndValue[1]);
				}
			}
		}

		return parameters;
	}

	/**
	 * process response with JSONTokener or Bitmap to value property
	 * @param response The <i>CacheResponse</i> object with data
	 * @param options The Options
	 * @param contentType Response type (for example image/png, application/json)
	 */
	public static void processResponse(CacheResponse response, HashMap<String, Object> options, String contentType)
	{
		// The "no_process" option skips all parsing. Without a content type or data, value is left
		// untouched.
		if (options != null && options.containsKey("no_process"))
		{
			return;
		}

		if (contentType == null || response.getData() == null)
		{
			return;
		}

		// Branch order matters: "application/json" is parsed as JSON, but "text/json" hits the
		// text branch first and stays a string; other types containing "json" are parsed last.
		// Parse errors leave value unchanged.
		if (contentType.startsWith("image/"))
		{
			response.value = getDrawable(response, options);
		}
		else if (contentType.equals("application/json"))
		{
			try
			{
				String stringBody = new String(response.getData());
				response.value = new JSONTokener(stringBody).nextValue();
			}
			catch (Exception e)
			{
			}
		}
		else if (contentType.startsWith("text/"))
		{
			response.value = response.getStringValue();
		}
		else if (contentType.contains("json"))
		{
			try
			{
				String stringBody = new String(response.getData());
				response.value = new JSONTokener(stringBody).nextValue();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static int px2dpx(float px)
	{
		// Inverse of dp2px: at 420 dpi, 263 px gives 263*160/420 = 100 dp, truncated.
		return (int) (px * DisplayMetrics.DENSITY_DEFAULT / getDensity());
	}

	/**
	 * Interleaves Defines.DEV_TEST with Defines.RANDOM_SUB and returns the result Base64-encoded.
	 */
	public static String rand()
	{
		// Even positions of the result take bytes from the first array and odd positions from the
		// second, and the combined bytes are Base64-encoded.
		byte[] tests = Defines.DEV_TEST;
		byte[] randoms = Defines.RANDOM_SUB;

		byte[] result = new byte[tests.length + randoms.length];

		for(int i = 0 ; i < tests.length ; i++)
		{
			result[i*2] = tests[i];
			if(i < randoms.length)
			{
				result[i*2+ 1] = randoms[i];
			}
		}

		return Base64.encode(result);
	}

	public static byte[] readDataFromStream(InputStream stream) throws IOException
	{
		// A null stream gives an empty array. The stream is always closed, even if reading fails.
		if (stream == null)
		{
			return new byte[0];
		}
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[10000];
		int bytesRead = 0;
		try
		{
			while ((bytesRead = stream.read(buffer)) != -1)
			{
				byteStream.write(buffer, 0, bytesRead);
			}
		}
		finally
		{
			stream.close();
		}
		return byteStream.toByteArray();
	}

	public static String realUrl(String url)
	{
		// Relative URLs are resolved against a fixed default base.
		return realUrl(url, "https://cdn.example/trsc/4.1/config/troposphere", (JSONObject) null);
	}

	public static String realUrl(String url, String baseUrl)
	{
		return realUrl(url, baseUrl, (JSONObject) null);
	}

	public static String realUrl(String url, String baseUrl, JSONObject options)
	{
		// Steps run in order: resolve against the base, expand the shortname/version placeholder,
		// then apply option patterns and config patterns.
		if (url == null)
		{
			return null;
		}
		if (baseUrl != null)
		{
			try
			{
				URI uri = new URI(baseUrl);
				URI target = uri.resolve(url);
				target = target.normalize();
				url = target.toString();
			}
			catch (URISyntaxException e)
			{
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		if (url.contains(REWRITE_PATTERN))
		{
			url = url.replace(REWRITE_PATTERN,
					String.format("/%s/%s/", Config.getString("shortname"), getProjectVersion()));
		}

		// Options run before config, so for a key present in both the option value wins, because
		// its placeholder is already gone when the config pass runs.
		url = replacePatterns(url, options);
		url = replacePatterns(url, getConfigPatterns());
		return url;
	}

	public static String realUrl(String url, String baseUrl, Object... options)
	{
		// The varargs become a JSONObject of rewrite options.
		return realUrl(url, baseUrl, new JSONObject(options));
	}

	public static void refreshCountryCode()
	{
		// Creates the ads tag map in the environment if it is missing, then stores the current
		// country code under "cc".
		JSONObject tags = Environment.env.searchJSONObject("google_ads.tags");
		if (tags == null)
		{
			tags = new JSONObject();
			JSONObject googleAds = new JSONObject();
			googleAds.put("tags", tags);
			Environment.env.put("google_ads", googleAds);
		}
		tags.put("cc", Utils.getUserCountryCode());
	}

	/**
	 * remove "#..." from uri parameters utils.removeFragment("http://example.com") -> "http://example.com"
	 * utils.removeFragment("http://example.com#") -> "http://example.com"
	 * utils.removeFragment("http://example.com#fragment") -> "http://example.com"
	 * utils.removeFragment("/?a=#fragment") -> "/?a="
	 */
	public static String removeFragment(String uri)
	{
		// Cuts at the last "#" when it is past index 0, so "#a" is returned unchanged.
		String source = uri;
		int paramStars = source.lastIndexOf('#');
		if (paramStars > 0)
		{
			source = source.substring(0, paramStars);
		}
		return source;
	}

	/**
	 * remove "?..." from uri parameters
	 * utils.removeParams("http://example.com") -> "http://example.com"
	 * utils.removeParams("http://example.com?") -> "http://example.com"
	 * utils.removeParams("http://example.com?param") -> "http://example.com"
	 * utils.removeParams("/?#") -> "/"
	 */
	public static String removeParams(String uri)
	{
		// Cuts at the last "?", with the same rule that index 0 is left alone.
		String source = uri;
		int paramStars = source.lastIndexOf('?');
		if (paramStars > 0)
		{
			source = source.substring(0, paramStars);
		}
		return source;
	}

	private static String replacePatterns(String url, JSONObject patterns)
	{
		if (patterns == null)
		{
			return url;
		}
		String result = url;
		for (String key : patterns.keySet())
		{
			String keyword = format("$%s", key);
			if (result.contains(keyword))
			{
				result = result.replace(keyword, patterns.getString(key));
			}
		}
		return result;
	}

	public static void saveVersion() throws android.content.pm.PackageManager.NameNotFoundException
	{
		Context context = BaseApp.getInstance();
		// Stores the major.minor of versionName ("4.1" for "4.1.7"); if the name does not match,
		// the project version from the initial URL is stored instead.
		String packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		Pattern pattern = Pattern.compile("(\\d+\\.\\d+)\\..*");
		Matcher matcher = pattern.matcher(packageVersion);
		if (matcher.matches())
		{
			String currentVersion = matcher.group(1);
			context.getSharedPreferences("db", Context.MODE_PRIVATE).edit().putString("current_project_version", currentVersion).apply();
		}
		else
		{
			context.getSharedPreferences("db", Context.MODE_PRIVATE).edit().putString("current_project_version", Utils.getProjectVersion()).apply();
		}
	}

	public static Bitmap scaleBitmapToDensity(Bitmap bitmap)
	{
		// Makes sure densityScale is set before it is read.
		if (densityScale == null)
		{
			getDensity();
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(densityScale, densityScale);
		// The filtered matrix scale produces a new bitmap; the source bitmap is not recycled.
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	public static void setBackground(View view, Drawable drawable)
	{
		if (view == null)
		{
			return;
		}
		// Each view gets its own drawable instance when the drawable can be copied, so bounds set
		// by one view do not affect another.
		view.setBackground(copyDrawable(drawable));
	}

	public static void setRegion(String region)
	{
		// Writes region into Config's url_rewrite map, creating the map if needed, so "$region" in
		// URLs picks up the new value.
		JSONObject source = (JSONObject) Config.opt("url_rewrite");
		if (source == null)
		{
			source = new JSONObject();
			Config.getAsMap().put("url_rewrite", source);
		}
		source.put("region", region);
		// The new region is also sent to DeviceDataManager.
		DeviceDataManager.getInstance().send(new JSONObject("region", region));
		// Dropping the cache makes the next getConfigPatterns read the updated map from Config.
		configPatterns = null;
	}

	public static void setUrlRewrite(String name, String value)
	{
		// The first call binds configPatterns to the map stored in Config, so later puts change
		// both.
		if (configPatterns == null)
		{
			configPatterns = (JSONObject) Config.opt("url_rewrite", new JSONObject());
			Config.getAsMap().put("url_rewrite", configPatterns);
		}
		configPatterns.put(name, value);
	}

	public static String sha256(String text)
	{
		String value;
		try
		{
			// The format pads to 64 hex characters, so leading zero bytes are kept; text bytes use
			// the platform charset, and any error returns null.
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(text.getBytes());
			byte digest[] = messageDigest.digest();
			value = String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
		}
		catch (Exception e)
		{
			value = null;
		}

		return value;
	}

	public static String sha256(String ... params) throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");

		for (String param : params)
		{
			// Parts are hashed back to back with no separator, so ("ab","c") and ("a","bc") give
			// the same digest.
			md.update(param.getBytes());
		}

		byte[] messageDigest = md.digest();
		return String.format("%0" + (messageDigest.length * 2) + "x", new BigInteger(1, messageDigest));
	}

	/**
	 * Convert html string into android color.
	 *
	 * @return (A)RGB int.
	 */
	public static int string2color(String color)
	{
		// Expects "#RRGGBB" or "#RRGGBBAA", with alpha last. "#ff000080" gives alpha 0x80 shifted
		// to the top byte plus 0xff0000, that is 0x80ff0000; six digits get full alpha. An empty
		// or null string gives transparent.
		if (TextUtils.isEmpty(color))
		{
			return Color.TRANSPARENT;
		}
		color = color.toLowerCase().substring(1, color.length());
		int colorValue = 0xFF000000;
		if (color.length() == 8)
		{
			colorValue = (Integer.parseInt(color.substring(6), 16) << 24);
			color = color.substring(0, 6);
		}
		colorValue += Integer.parseInt(color, 16);
		return colorValue;
	}

	/**
	 * Replace each link with a URLSpanNoUnderline that adds line spacing depending on density
	 * and applies the link text style (color and/or underline text).
	 *
	 * @param text text with links
	 * @param spacing Space in dp added around lines with links
	 * @param linkFont Text style for links
	 * @param underlined Underline text flag
	 * @return true when at lest one link was found.
	 */
	public static boolean styleUrls(final Spannable text, final int spacing, final Font linkFont, final boolean underlined)
	{
		// Nothing is changed when the text has no URLSpans.
		final URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		if (links.length == 0)
		{
			return false;
		}
		// One validator is shared by all links in this text, so they all compare against the same
		// recorded top value.
		final UrlSpanValidator sv = new UrlSpanValidator();

		for (URLSpan span : links)
		{
			int s = text.getSpanStart(span);
			int e = text.getSpanEnd(span);
			text.removeSpan(span);
			// Same range and URL as the original span, now with custom color, underline and
			// spacing.
			text.setSpan(new URLSpanNoUnderline(span.getURL(), underlined, spacing, linkFont, sv), s, e, 0);
		}

		// Re-add ForegroundColorSpans so they come after the link spans.
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class))
		{
			int s = text.getSpanStart(span);
			int e = text.getSpanEnd(span);
			text.removeSpan(span);
			text.setSpan(span, s, e, 0);
		}
		return true;
	}

	private static void uiFadeInView(final View view)
	{
		// Fades the view in; visibility is not changed here.
		LayoutAnimator.getFadeAnimator(view, 0.2f, 1, 200);
	}

	private static void uiFadeOutView(final View view, final boolean hideWhenFinished)
	{
		// Fades out and then hides the view with GONE. Clearing the listener on view.animate()
		// stops later animations on this view from hiding it again.
		LayoutAnimator.getFadeAnimator(view, 1, 0.2f, 330)
				.setDuration(200)
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);
						if (hideWhenFinished)
						{
							view.setVisibility(View.GONE);
						}
						view.animate().setListener(null);
					}
				});
	}

	public static String unifyPath(String path)
	{
		char c;
		StringBuilder sb = new StringBuilder();
		// Decodes "%XX" escapes one char at a time: "a%20b" gives "a b". A "%" without two
		// following chars, or with non-hex digits, is copied literally.
		for (int i = 0, pathLenght = path.length(); i < pathLenght; i++)
		{
			c = path.charAt(i);
			if (c == '%' && i < pathLenght - 2)
			{
				try
				{
					c = (char) Integer.parseInt(path.substring(i + 1, i + 3), 16);
					i += 2;
				}
				catch (NumberFormatException e)
				{
					// illegal code ignored
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 *
	 * Internal SpanValidator class
	 * neccessary to control UrlSpan appearing
	 * as UrlSpan<0, 10>, UrlSpan<13, 16> etc.
	 *
	 */
	public final static class UrlSpanValidator
	{
		/**
		 * The top metric of the first line measured; null until chooseHeight first runs.
		 */
		public Integer top;
	}

	/**
	 *
	 * URLSpan with optional underline, the link font color and extra line spacing.
	 *
	 */
	public static class URLSpanNoUnderline extends URLSpan implements LineHeightSpan
	{

		/**
		 * Shared with the other link spans created in the same styleUrls call.
		 */
		private final UrlSpanValidator sv;
		private final int spacing;
		private final Font fieldLinkFont;
		private final boolean underline;

		public URLSpanNoUnderline(final String url, final boolean underlined, int step, Font linkFont, UrlSpanValidator sv)
		{
			super(url);
			this.underline = underlined;
			this.fieldLinkFont = linkFont;
			this.sv = sv;
			// Half the spacing goes above and half below: 8 dp at 420 dpi is 21 px, so each side
			// gets 10 px.
			spacing = Utils.dp2px(step) / 2;
		}

		public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm)
		{
			// The first call records the top metric; only lines whose top equals it are padded, by
			// spacing above and below.
			if (sv.top == null)
			{
				sv.top = fm.top;
			}
			if (sv.top == fm.top)
			{
				fm.top -= spacing;
				fm.ascent -= spacing;
				fm.bottom += spacing;
				fm.descent += spacing;
			}
		}

		public void updateDrawState(TextPaint ds)
		{
			// The link color comes from the link font and the underline from the flag, overriding
			// what URLSpan sets.
			super.updateDrawState(ds);
			ds.setColor(fieldLinkFont.getTextColor());
			ds.setUnderlineText(this.underline);
		}
	}
}
