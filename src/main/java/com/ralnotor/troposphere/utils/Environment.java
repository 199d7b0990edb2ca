/*
 * Keeps one shared JSON map of app, device and launch state that other code reads by key path and
 * tests with JSON criteria. The constructor loads the stored "persist" object, then fills date and
 * device fields through refresh. Launch, resume and pre-jump notifications call refresh again to
 * rebuild launch counters, which are kept in the "environment" preferences between runs. persist()
 * merges values into the "persist" object and writes it to the "persistent" preferences. Writes
 * and refresh lock the instance monitor, so copyTo takes a snapshot that no write is partly
 * through.
 */
package com.ralnotor.troposphere.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

public class Environment extends JSONObject implements ActionHandler {

	/**
	 * Static methods
	 */

	/**
	 * Return the number of days difference between two epoch times represented
	 * in milliseconds, counted on UTC day boundaries.
	 */
	private static int days(long firstDate, long laterDate) {
		TimeZone utcZone = TimeZone.getTimeZone("UTC");
		Calendar firstCal = Calendar.getInstance(utcZone);
		firstCal.setTimeInMillis(firstDate);
		firstCal.set(Calendar.HOUR_OF_DAY, 0);
		firstCal.set(Calendar.MINUTE, 0);
		firstCal.set(Calendar.SECOND, 0);
		firstCal.set(Calendar.MILLISECOND, 0);
		long firstBegin = firstCal.getTimeInMillis();

		Calendar secondCal = Calendar.getInstance(utcZone);
		secondCal.setTimeInMillis(laterDate);
		secondCal.set(Calendar.HOUR_OF_DAY, 0);
		secondCal.set(Calendar.MINUTE, 0);
		secondCal.set(Calendar.SECOND, 0);
		secondCal.set(Calendar.MILLISECOND, 0);
		long secondBegin = secondCal.getTimeInMillis();

		// Both ends are cut back to UTC midnight, and UTC has no daylight shifts, so the
		// difference is an exact multiple of a day. For example, 23:00 on one day and 01:00 on the
		// next give 1, although they are two hours apart. The result is negative when laterDate
		// falls on an earlier day.
		return (int)((secondBegin - firstBegin) / (1000 * 60 * 60 * 24));
	}

	/**
	 * Constants
	 */
	private static final long serialVersionUID = -605596091294711593L;

	public static final String PARAM_AGS_LOGIN = "ags_login";

	public static final String PARAM_ANDROID_NO_CALENDAR_APP = "android_no_calendar_app";

	public static final String PARAM_APPSTORE_URL = "appstore_url";

	static final String PARAM_BACKGROUND_UPDATE_IN_PROGRESS = "background_update_in_progress";

	public static final String PARAM_BLOCK_EXTERNAL_JUMPS = "block_external_jumps";

	public static final String PARAM_BUILD_TARGET = "build_target";

	private static final String PARAM_BUNDLE_ID = "bundle_id";

	public static final String PARAM_CAMPAIGN = "campaign";

	private static final String PARAM_CONFIG_TARGET = "config_target";

	private static final String PARAM_DAY_OF_WEEK = "day_of_week_at_launch";

	public static final String PARAM_DEEP_LINK_JUMP_URL = "deep_link_jump_url";

	private static final String PARAM_DEEP_LINK_URL = "deep_link_url";

	public static final String PARAM_DEVICE_MODEL = "device_model";

	private static final String PARAM_DEVICE_TYPE = "device_type";

	public static final String PARAM_EMAIL_ADDRESS = "email_address";

	public static final String PARAM_FIRST_LAUNCH = "first_launch";

	private static final String PARAM_FIRST_LAUNCH_AFTER_UPGRADE = "first_launch_after_upgrade";

	private static final String PARAM_FIRST_LAUNCH_THIS_MONTH = "first_launch_this_month";

	private static final String PARAM_FIRST_LAUNCH_TODAY = "first_launch_today";

	public static final String PARAM_FIRST_RUN_DATE = "first_run";

	public static final String PARAM_HAYMARKET_LOGIN = "haymarket_login";

	public static final String PARAM_HISTORY = "history";

	private static final String PARAM_HOUR = "hour_at_launch";

	static final String PARAM_INTERNET_AVAILABLE = "internet_available";

	private static final String PARAM_INTERNET_TYPE = "internet_type";

	private static final String PARAM_IS_AMAZON = "is_amazon";

	private static final String PARAM_IS_ANDROID = "is_android";

	public static final String PARAM_IS_BOOKMARKED = "is_bookmarked";

	public static final String PARAM_IS_LOGGED_IN = "is_logged_in";

	public static final String PARAM_IS_TABLET = "is_tablet";

	public static final String PARAM_IS_TOUCH_AVAILABLE = "is_touchid_available";

	/**
	 * Two preference files are used: this one holds the launch counters and dates written by
	 * refresh, and PERSISTENT_PREFERENCES holds the whole "persist" object as one JSON string
	 * under "json".
	 */
	private static final String PREFERENCES_NAME = "environment";

	private static final String PERSISTENT_PREFERENCES = "persistent";

	private static final String PARAM_LAST_CONTENT_UPDATE = "last_content_update";

	private static final String PARAM_LAST_RUN_DATE = "last_run";

	private static final String PARAM_LAST_UPGRADE_DATE = "last_upgrade";

	private static final String PARAM_LAUNCH_FROM_BACKGROUND = "launch_from_background";

	private static final String PARAM_LAUNCH_FROM_DEEP_LINK = "launch_from_deep_link";

	private static final String PARAM_LAUNCH_FROM_PUSH_MESSAGE = "launch_from_push_message";

	public static final String PARAM_LOGIN_REQUIRED = "login_required";

	public static final String PARAM_LOGIN_URL = "login_url";

	public static final String PARAM_NUM_APP_LAUNCHES = "num_app_launches";

	private static final String PARAM_NUM_DAYS_SINCE_FIRST_LAUNCH = "num_days_since_first_launch";

	private static final String PARAM_NUM_DAYS_SINCE_LAST_LAUNCH = "num_days_since_last_launch";

	private static final String PARAM_NUM_DAYS_SINCE_LAST_UPGRADE = "num_days_since_last_upgrade";

	private static final String PARAM_NUM_ENGAGED_DAYS = "num_engaged_days";

	private static final String PARAM_NUM_LAUNCHES_SINCE_LAST_UPGRADE = "num_launches_since_last_upgrade";

	public static final String PARAM_ORIENTATION = "orientation";

	public static final String PARAM_OS_VERSION = "os_version";

	public static final String PARAM_PLATFORM = "platform";

	public static final String PARAM_PRODUCTS = "products";

	public static final String PARAM_SHORTNAME = "shortname";

	public static final String PARAM_TOPIC_GROUPS = "topic_groups";

	/**
	 * A dotted key path nested under topic_groups, in the same "parent.child" form the persist doc
	 * uses for "persist.key".
	 */
	public static final String PARAM_TOPIC_GROUPS_SELECTED_LIST = PARAM_TOPIC_GROUPS + ".selection_list";

	public static final String PARAM_USER_EMAIL = "user_email";

	public static final String PARAM_USER_ID = "user_id";

	private static final String PARAM_VENDOR_ID = "vendor_id";

	public static final String PARAM_VERSION = "version";

	/**
	 * The holder class is initialized only when getInstance first reads it, and JVM class
	 * initialization runs once, so the constructor runs a single time even with concurrent
	 * callers.
	 */
	private static final class InstanceHolder
	{
		public static final Environment instance = new Environment();
	}

	public static Environment getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Set by the constructor to the singleton; criterionSet reads key paths through this field
	 * rather than through this.
	 */
	public static Environment env;

    public static final String PUSH_NOTIFICATION_DEVICE_TOKEN = "push_notification_device_token";

    public static final String GEOLOCATION = "geolocation";
    public static final String ADVERTISING_ID = "advertising_id";




	private Environment() {
		super();
		// env is set first so that anything reached during binding or refresh already finds the
		// instance.
		env = this;
		NotificationCenter.bind(this);
		// Must come before refresh: refresh calls convertUpdateDate, which calls persist, and
		// persist reads the "persist" object that this step installs.
		loadPersistentData();
		// dateOnly is true, so refresh returns early. It fills device and date fields but does not
		// write counters to preferences or set internet state; isInternetAvailable fills that
		// field in lazily.
		refresh(false, false, null, System.currentTimeMillis(), true, false);
	}

	@Override
	public JSONObject accumulate(String key, Object value) throws JSONException {
		synchronized (this) {
			return super.accumulate(key, value);
		}
	}

	/**
	 * Copies under the same lock the writers use. Map.putAll copies value references, so nested
	 * objects such as "persist" stay shared with this instance.
	 */
	public void copyTo(Map<String, Object> object) {
		synchronized (this) {
			object.putAll(this);
		}
	}

	/**
	 * Moves a legacy last content update date into the persistent data.
	 */
	private void convertUpdateDate() {
		SharedPreferences preferences = BaseApp.getInstance().getSharedPreferences(PREFERENCES_NAME,
				Activity.MODE_PRIVATE);
		// The old value was kept in milliseconds; -1 means absent. Once the key is removed below,
		// later calls return here straight away, so the move runs at most once.
		long lastUpdate = preferences.getLong(PARAM_LAST_CONTENT_UPDATE, -1);
		if (lastUpdate <= 0)
			return;
		// Stored in seconds, so 1,500,000 ms becomes 1500 under
		// persist.background_update.last_update_date.
		persist(new JSONObject("background_update", new JSONObject("last_update_date", lastUpdate / 1000)).toString());
		preferences.edit().remove(PARAM_LAST_CONTENT_UPDATE).apply();
	}

	private TreeSet<?> criterionSet(JSONObject data, Object criteria) {

		JSONObject criteriaObject = null;

		if (criteria instanceof JSONObject) {
			criteriaObject = (JSONObject) criteria;
		}

		JSONArray array;

		// A criterion without "$resource" is read as a key path into this environment. A criterion
		// with "$resource" is looked up in the caller's data, and resolves to nothing without data.
		if (criteriaObject == null || criteriaObject.optString("$resource", null) == null) {
			array = env.searchJSONArray(criteria.toString());
		} else {
			array = data == null ? null : data.searchJSONArray(criteriaObject.getString("$resource"));
		}

		if (array != null) {
			// A TreeSet sorts its elements, so they must be mutually comparable, and duplicates
			// collapse. For example, ["a","b","a"] becomes {a, b}.
			return new TreeSet<Object>(array);
		} else {
			return null;
		}
	}

	/**
	 * Verify whether a set of criteria matches current environment.
	 *
	 * @param criteria
	 *            set of criteria in a JSON object
	 */
	public boolean criteriaMet(JSONObject criteria) {
		return criteriaMet(criteria, null);
	}

	/**
	 * Verify whether a set of criteria matches current environment.
	 *
	 * @param criteria
	 *            set of criteria in a JSON object
	 */
	public boolean criteriaMet(JSONObject criteria, JSONObject data) {
		// Every key of criteria must pass (logical AND). "break role" skips to return false, and
		// "break matched" or falling out of the switch moves to the next key. Empty criteria
		// return true.
		role: {
			for (String match : criteria.keySet()) {
				Object value = criteria.get(match);
				matched: {
					switch (match) {
					case "$or": {
						JSONArray orList = (JSONArray) value;
						boolean result = false;
						// All alternatives are evaluated, since |= does not short-circuit. At
						// least one must pass, so an empty "$or" list fails.
						for (JSONObject subCriteria : orList.toJSONList()) {
							result |= criteriaMet(subCriteria, data);
						}
						if (!result) {
							break role;
						}
						break matched;
					}

					case "$intersect": {
						// Expects two operands, each a key path or {"$resource": path}. For
						// example, ["products", {"$resource":"needed"}] with products ["a","b"]
						// and data.needed ["b"] leaves {b}, which passes. A missing array or an
						// empty overlap fails.
						JSONArray params = (JSONArray) value;
						TreeSet<?> set1 = criterionSet(data, params.opt(0));
						TreeSet<?> set2 = criterionSet(data, params.opt(1));
						if (set1 == null || set2 == null) {
							break role;
						}
						set1.retainAll(set2);
						if (set1.size() <= 0) {
							break role;
						}
						break matched;
					}
					default: {
						// The key is a key path into this environment. The expected value is
						// either a plain value or an object using "$resource" (taken from data),
						// "$exists" or "$ne". An object with "$resource" but no data falls through
						// to the "$exists"/"$ne" checks on that same object.
						boolean notEqual = false;

						if (value instanceof JSONObject) {
							JSONObject valueObject = (JSONObject) value;
							String resource = valueObject.optString("$resource", null);
							if (resource != null && data != null) {
								value = Utils.getFromMap(resource, data);
							} else {
								Object exists = valueObject.opt("$exists");
								if (exists != null) {
									// A failed "$exists" check fails the criteria; a passed one
									// moves on to the next key.
									if (!exists.equals(hasKeyPath(match))) {
										break role;
									}
									break matched;
								}

								Object notEqualValue = valueObject.opt("$ne");
								if (notEqualValue != null) {
									notEqual = true;
									value = notEqualValue;
								}
							}
						}

						// An absent key yields false before any inversion, so {"$ne": x} passes
						// when the key is missing. On a phone, {"is_tablet":{"$ne":true}} compares
						// false with true, gets false, inverts it and passes.
						Object matchValue = search(match);
						boolean result;
						if (matchValue == null) {
							result = false;
						}
						else if (matchValue instanceof JSONArray)
						{
							// When the environment value is an array, the test becomes membership.
							// For example, products ["a","b"] matches the criterion "b".
							result = ((JSONArray)(matchValue)).contains(value);
						}
						else
						{
							result = (matchValue.equals(value));
						}

						if (notEqual)
							result = !result;
						if (!result) {
							break role;
						}
					}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Load persistent data
	 */
	private void loadPersistentData() {
		String data = BaseApp.getInstance().getSharedPreferences(PERSISTENT_PREFERENCES, Activity.MODE_PRIVATE)
				.getString("json", null);
		// A missing or empty stored string starts from an empty object. The object is kept under
		// "persist" so key paths "persist.x" can read it.
		put("persist", TextUtils.isEmpty(data) ? new JSONObject() : new JSONObject(data));
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public void handleAction(String action, JSONObject localizedConfig, Object args,
			NavigationManager.ActionRequestListener listener) {
		String response;
		byte[] data;

		// "persist" merges the config and replies OK at once. "read" and "processJSON" build JSON
		// text that is sent as the response body after the switch. Any other action gets
		// NOT_FOUND.
		switch (action) {
		case "persist": {
			persist(localizedConfig);
			Utils.notifyAsyncListener(listener, CacheResponse.OK);
			return;
		}
		case "read": {
			Object param = search(localizedConfig.getString("path"));
			// Strings are wrapped in double quotes, null becomes the literal null, and other
			// values use their own text. For example, "Android" gives "Android" in quotes, and 3
			// gives 3.
			if (param == null)
				response = "null";
			else if (param instanceof String)
				response = Utils.format("\"%s\"", param);
			else
				response = param.toString();
			data = response.getBytes();
			break;
		}
		case "processJSON": {
			response = localizedConfig.getString("jsonString");
			// The given text is parsed as a JSON object, passed through Utils.executeVariants, and
			// the result is returned as text.
			response = Utils.executeVariants(new JSONObject(response)).toString();
			data = response.getBytes();
			break;
		}
		default: {
			CacheResponse.NOT_FOUND.notifyListener(listener);
			return;
		}
		}

		Utils.notifyAsyncListener(listener, CacheResponse.jsonResponse(action, data));
	}

	public boolean isInternetAvailable() {
		// A null value means internet state has not been filled in yet, as after the constructor's
		// date-only refresh. It is then computed once and cached until refreshInternetState
		// overwrites it.
		Boolean internet_available = (Boolean) get(PARAM_INTERNET_AVAILABLE);
		if (internet_available == null) {
			internet_available = Utils.isInternetAvailable();
			put(PARAM_INTERNET_AVAILABLE, internet_available);
		}
		return internet_available;
	}

	/**
	 * Notification handler for app orientation change.
	 */
	@NotificationMethod(messages = "app.orientation_changed")
	public void orientationChanged(NotificationCenter.AppMessage event) {
		// Overwrites the landscape/portrait value that refresh derives from the configuration,
		// using whatever the event carries.
		put(PARAM_ORIENTATION, event.extra.get("orientation"));
	}

	/**
	 * Persist values given in the JSON string.
	 *
	 * @param jsonString
	 *            keys and values in the JSON object
	 */
	public void persist(String jsonString) {
		persist(new JSONObject(jsonString));
	}

	/**
	 * Persist values given in specified object. The object keys & values must
	 * be consistent with JSON specifications.
	 *
	 * @param params
	 *            keys and values in the JSON object
	 */
	public void persist(JSONObject params) {
		synchronized (this) {
			// The lock keeps one call's merge and write from interleaving with another's. The full
			// object is written each time, and apply() saves to disk in the background.
			JSONObject persist = getJSONObject("persist");
			persist.mergeAll(params);
			BaseApp.getInstance().getSharedPreferences(PERSISTENT_PREFERENCES, Activity.MODE_PRIVATE).edit()
					.putString("json", persist.toString()).apply();
		}
	}

	/**
	 * Persist values given in the arguments. The arguments must be in key-value
	 * pairs, key first and value second. The persisted information can be
	 * retrieved by key path "persist.key".
	 *
	 * @param params
	 *            key-value pairs
	 */
	public void persist(Object... params) {
		// Arguments alternate key and value. For example, persist("token", "abc") makes
		// "persist.token" read "abc".
		persist(Utils.json(params));
	}

	/**
	 * Every put overload, putAll, putOpt, accumulate and remove take the instance monitor, the
	 * same lock held by the synchronized refresh, persist and reset.
	 */
	@Override
	public synchronized JSONObject put(String key, double value) throws JSONException {
		return super.put(key, value);
	}

	@Override
	public JSONObject put(String key, int value) throws JSONException {
		synchronized (this) {
			return super.put(key, value);
		}
	}

	@Override
	public JSONObject put(String key, long value) throws JSONException {
		synchronized (this) {
			return super.put(key, value);
		}
	}

	@Override
	public JSONObject put(String key, Object value) {
		synchronized (this) {
			return super.put(key, value);
		}
	}

	@Override
	public JSONObject put(String key, boolean value) throws JSONException {
		synchronized (this) {
			return super.put(key, value);
		}
	}

	@Override
	public void putAll(Map<? extends String, ?> map) {
		synchronized (this) {
			super.putAll(map);
		}
	}

	@Override
	public JSONObject putOpt(String key, Object value) throws JSONException {
		synchronized (this) {
			return super.putOpt(key, value);
		}
	}

	public synchronized void refresh(boolean countAsLaunch, boolean isResume, String deeplinkUrl, long runDate,
			boolean dateOnly, boolean fromPush) {
		// With all three flags false, as in beforeJump, only the internet state is refreshed. A
		// resume counts as a launch just as a cold start does.
		if (countAsLaunch || isResume || dateOnly) {
			SharedPreferences sharedPreferences = BaseApp.getInstance()
					.getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE);
			// The stored count plus this launch. For example, 4 stored gives 5, which is shown now
			// and written back at the end, unless dateOnly returns first.
			int countLaunch = sharedPreferences.getInt(PARAM_NUM_APP_LAUNCHES, 0) + 1;
			// On the very first run no date is stored, so the first-run date becomes this run's
			// date.
			long firstRun = sharedPreferences.getLong(PARAM_FIRST_RUN_DATE, runDate);
			long lastUpgrade = sharedPreferences.getLong(PARAM_LAST_UPGRADE_DATE, -1L);
			int goodDays = sharedPreferences.getInt(PARAM_NUM_ENGAGED_DAYS, 0);
			String version = "";
			convertUpdateDate();
			put(PARAM_VENDOR_ID, Utils.getVendorId());
			put(PARAM_BUILD_TARGET, "release");
			put(PARAM_CONFIG_TARGET, "release");
			put(PARAM_DEVICE_TYPE, Utils.getDeviceType());
			put(PARAM_BUNDLE_ID, BaseApp.getInstance().getPackageName());
			// Reads true until the preference write below stores false, which happens only on a
			// counted (not date-only) refresh.
			put(PARAM_FIRST_LAUNCH, sharedPreferences.getBoolean(PARAM_FIRST_LAUNCH, true));
			put(PARAM_LAUNCH_FROM_BACKGROUND, isResume);
			put(PARAM_NUM_APP_LAUNCHES, countLaunch);

			String lastRunVersion = sharedPreferences.getString(PARAM_VERSION, "");
			PackageManager pm = BaseApp.getInstance().getPackageManager();
			PackageInfo pInfo;
			try {
				pInfo = pm.getPackageInfo(BaseApp.getInstance().getPackageName(), 0);
				version = pInfo.versionName;
				// "2.3.1" passes and is compared as is. A name such as "beta" does not, and is
				// replaced by the project version.
				if (!version.matches("\\d+\\.\\d+.*")) {
					// Not a standard version number, do not compare
					version = Utils.getProjectVersion();
				}
				// An empty stored version (first install) is not an upgrade. Any other change of
				// version marks an upgrade and moves the upgrade date to this run.
				if (lastRunVersion.length() == 0 || lastRunVersion.equals(version)) {
					put(PARAM_FIRST_LAUNCH_AFTER_UPGRADE, false);
				} else {
					put(PARAM_FIRST_LAUNCH_AFTER_UPGRADE, true);
					lastUpgrade = runDate;
				}
			} catch (Exception e) {
				// Keep the version as far as it could be determined
			}
			put(PARAM_ORIENTATION,
					BaseApp.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
							? "landscape" : "portrait");
			// Must follow the upgrade flag, which updateDates reads, and precede the next line,
			// which reads the first_launch_today value that updateDates writes.
			updateDates(runDate, sharedPreferences, lastUpgrade);

			// Engaged days grow only on the first launch of a UTC day. For example, three launches
			// across two different days give 2.
			if ((boolean) get(PARAM_FIRST_LAUNCH_TODAY)) {
				goodDays++;
			}
			put(PARAM_NUM_ENGAGED_DAYS, goodDays);
			put(PARAM_OS_VERSION, "Android " + android.os.Build.VERSION.RELEASE);
			put(PARAM_PLATFORM, "Android");
			put(PARAM_IS_ANDROID, true);
			put(PARAM_IS_TABLET, Utils.isTablet());
			put(PARAM_DEVICE_MODEL, android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
			put(PARAM_FIRST_RUN_DATE, firstRun);
			put(PARAM_VERSION, version);
			put(PARAM_IS_AMAZON, Utils.isAmazonDevice());
			// A date-only refresh skips the deep-link and push fields, the preference write and
			// the internet refresh.
			if (dateOnly) {
				return;
			}
			if (deeplinkUrl == null) {
				put(PARAM_DEEP_LINK_URL, "");
				put(PARAM_LAUNCH_FROM_DEEP_LINK, false);
			} else {
				put(PARAM_DEEP_LINK_URL, deeplinkUrl);
				put(PARAM_LAUNCH_FROM_DEEP_LINK, true);
			}
			put(PARAM_LAUNCH_FROM_PUSH_MESSAGE, fromPush);
			put(PARAM_SHORTNAME, Config.getString("shortname"));

			sharedPreferences.edit().putInt(PARAM_NUM_APP_LAUNCHES, countLaunch)
					.putLong(PARAM_LAST_RUN_DATE, runDate).putLong(PARAM_FIRST_RUN_DATE, firstRun)
					.putLong(PARAM_LAST_UPGRADE_DATE, lastUpgrade).putInt(PARAM_NUM_ENGAGED_DAYS, goodDays)
					.putInt(PARAM_NUM_LAUNCHES_SINCE_LAST_UPGRADE, (int)get(PARAM_NUM_LAUNCHES_SINCE_LAST_UPGRADE)).putBoolean(PARAM_FIRST_LAUNCH, false)
					.putString(PARAM_VERSION, version).apply();

		}
		refreshInternetState();
	}

	public void refreshInternetState() {
		String internet_type = Utils.getInternetType();
		// Only these two type strings count as available; any other string, including an unknown
		// one, makes internet_available false.
		boolean available = (internet_type.equals("wifi") || internet_type.equals("carrier_network"));
		put(PARAM_INTERNET_AVAILABLE, available);
		put(PARAM_INTERNET_TYPE, internet_type);
	}

	@Override
	public synchronized Object remove(Object key) {
		return super.remove(key);
	}

	/**
	 * Refresh the environment variables to reflect the new invocation status.
	 */
	@NotificationMethod(messages = "app.launch")
	public void appLaunched(NotificationCenter.AppMessage event) {
		// A missing extra means no deep link and not opened from a push.
		refresh(true, false,
				event.extra == null ? null : (String) event.extra.get("deep_link_url"),
				System.currentTimeMillis(), false,
				event.extra == null ? false : (boolean) event.extra.get("from_push"));
		// getRawOffset ignores daylight saving, so a UTC+1 zone reports 3600 seconds all year.
		long offsetMilliseconds = TimeZone.getDefault().getRawOffset();
		long secondsFromGMT = offsetMilliseconds / 1000;
		JSONObject deviceData = new JSONObject("config_target", "release", "app_version",
				get(PARAM_VERSION), "simulator", Utils.isRunningOnEmulator(), "seconds_from_gmt",
				secondsFromGMT);
		DeviceDataManager.getInstance().send(deviceData);
	}

	/**
	 * Refresh the environment variables to reflect the new invocation status.
	 */
	@NotificationMethod(messages = "app.launch_from_background")
	public void appResumed(NotificationCenter.AppMessage event) {
		// isResume marks launch_from_background and still counts as a launch.
		refresh(true, true,
				event.extra == null ? null : (String) event.extra.get("deep_link_url"),
				System.currentTimeMillis(), false,
				event.extra == null ? false : (boolean) event.extra.get("from_push"));
	}

	/**
	 * Refresh the internet state before a navigation jump.
	 */
	@NotificationMethod(messages = "navigation.before_jump")
	public void beforeJump() {
		// All three flags are false, so refresh skips the launch block and only updates
		// internet_type and internet_available.
		refresh(false, false, null, System.currentTimeMillis(), false, false);
	}

	/**
	 * Reset environment to app initialization state.
	 */
	public void reset() {
		synchronized (this) {
			BaseApp.getInstance().getSharedPreferences(PREFERENCES_NAME, Activity.MODE_PRIVATE).edit().clear().apply();
			BaseApp.getInstance().getSharedPreferences(PERSISTENT_PREFERENCES, Activity.MODE_PRIVATE).edit().clear()
					.apply();
			// Both preference files and the in-memory map are emptied. The "persist" object is
			// then reloaded, empty, so persist() still has an object to merge into. Device and
			// launch fields stay absent until the next refresh.
			clear();
			loadPersistentData();
		}
	}

	/**
	 * Update date related environment variable.
	 */
	private void updateDates(long currentDate, SharedPreferences sharedPreferences, long lastUpgrade) {
		// All fields here are read in UTC, so hour_at_launch and day_of_week_at_launch are UTC
		// values, not local time.
		Calendar utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utcCalendar.setTimeInMillis(currentDate);
		int currentYear = utcCalendar.get(Calendar.YEAR);
		int currentDayOfYear = utcCalendar.get(Calendar.DAY_OF_YEAR);

		Calendar lastRunCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

		// First launch today & first launch this month
		long lastRun = sharedPreferences.getLong(PARAM_LAST_RUN_DATE, 0L);
		// A stored last-run date of 0 means no earlier counted launch, so this launch is the first
		// today and this month, and the day counts are 0.
		if (lastRun == 0) {
			put(PARAM_NUM_DAYS_SINCE_LAST_LAUNCH, 0);
			put(PARAM_FIRST_LAUNCH_TODAY, true);
			put(PARAM_FIRST_LAUNCH_THIS_MONTH, true);
			put(PARAM_NUM_DAYS_SINCE_FIRST_LAUNCH, 0);
		} else {
			put(PARAM_NUM_DAYS_SINCE_LAST_LAUNCH, days(lastRun, currentDate));
			lastRunCal.setTimeInMillis(lastRun);
			int lastRunYear = lastRunCal.get(Calendar.YEAR);
			int lastRunDayOfYear = lastRunCal.get(Calendar.DAY_OF_YEAR);
			// Comparing year as well as day of year means day 1 of a new year counts as a new day
			// after day 365 of the old one.
			put(PARAM_FIRST_LAUNCH_TODAY,
					currentYear != lastRunYear || currentDayOfYear != lastRunDayOfYear);
			int currentMonth = utcCalendar.get(Calendar.MONTH);
			int lastRunMonth = lastRunCal.get(Calendar.MONTH);
			put(PARAM_FIRST_LAUNCH_THIS_MONTH,
					currentYear != lastRunYear || currentMonth != lastRunMonth);

			put(PARAM_NUM_DAYS_SINCE_FIRST_LAUNCH,
					days(sharedPreferences.getLong(PARAM_FIRST_RUN_DATE, currentDate), currentDate));
		}

		// Days and visits since last upgrade
		put(PARAM_NUM_LAUNCHES_SINCE_LAST_UPGRADE, 0);
		if (lastUpgrade > 0) {
			put(PARAM_NUM_DAYS_SINCE_LAST_UPGRADE, days(lastUpgrade, currentDate));
			put(PARAM_NUM_LAUNCHES_SINCE_LAST_UPGRADE, 1);
			if ((boolean) get(PARAM_FIRST_LAUNCH_AFTER_UPGRADE)) {
			}
			else
				put(PARAM_NUM_LAUNCHES_SINCE_LAST_UPGRADE, sharedPreferences.getInt(PARAM_NUM_LAUNCHES_SINCE_LAST_UPGRADE, 0) + 1);

		}
		else
			put(PARAM_NUM_DAYS_SINCE_LAST_UPGRADE, 0);

		put(PARAM_HOUR, utcCalendar.get(Calendar.HOUR_OF_DAY));
		// Index 0 is unused because Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7.
		String[] dayOfWeek = { null, "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
		put(PARAM_DAY_OF_WEEK, dayOfWeek[utcCalendar.get(Calendar.DAY_OF_WEEK)]);
	}

}
