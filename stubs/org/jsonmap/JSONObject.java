// Small stand-in for the org.jsonmap library (not served by any registry), written from the
// app's callers: a JSON object that is a HashMap, with typed getters, key paths such as
// "a.b[2].c", deep merge and JSON text output. Parsing hands on to the platform's org.json.
package org.jsonmap;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/** Set by the app; resolves "$var" variants when they are read and converts "dpx" sizes. */
	public static ValueResolver valueResolver;

	private static final Object MISSING = new Object();
	private static final Pattern SEGMENT = Pattern.compile("([^\\[]*)((?:\\[\\d+\\])*)");
	private static final Pattern INDEX = Pattern.compile("\\[(\\d+)\\]");

	public JSONObject() {
	}

	public JSONObject(String json) throws JSONException {
		try {
			fill(this, new org.json.JSONObject(json));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}

	public JSONObject(byte[] json) throws JSONException {
		this(new String(json, StandardCharsets.UTF_8));
	}

	public JSONObject(Map<String, ?> map) {
		super(map);
	}

	/** Keys and values in pairs: key first, value second. */
	public JSONObject(Object... keyValues) {
		if (keyValues.length % 2 != 0) {
			throw new JSONException("Key without a value");
		}
		for (int i = 0; i < keyValues.length; i += 2) {
			super.put((String) keyValues[i], keyValues[i + 1]);
		}
	}

	/**
	 * Value under the key; a dict holding "$var" is a variant and is read as the value the
	 * resolver picks for it.
	 */
	private Object value(String key) {
		Object value = super.get(key);
		if (valueResolver != null && value instanceof JSONObject && ((JSONObject) value).containsKey("$var")) {
			return valueResolver.resolve((JSONObject) value);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) value(key);
	}

	@SuppressWarnings("unchecked")
	public <T> T opt(String key) {
		return (T) value(key);
	}

	public boolean has(String key) {
		return containsKey(key);
	}

	public String getString(String key) {
		return toString(value(key), null);
	}

	public String optString(String key) {
		return toString(value(key), "");
	}

	public String optString(String key, String defaultValue) {
		return toString(value(key), defaultValue);
	}

	public int getInt(String key) {
		return (int) toLong(value(key), 0);
	}

	public int optInt(String key) {
		return (int) toLong(value(key), 0);
	}

	public int optInt(String key, int defaultValue) {
		return (int) toLong(value(key), defaultValue);
	}

	public long getLong(String key) {
		return toLong(value(key), 0);
	}

	public long optLong(String key) {
		return toLong(value(key), 0);
	}

	public long optLong(String key, long defaultValue) {
		return toLong(value(key), defaultValue);
	}

	public boolean getBoolean(String key) {
		return toBoolean(value(key), false);
	}

	public boolean optBoolean(String key) {
		return toBoolean(value(key), false);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		return toBoolean(value(key), defaultValue);
	}

	public JSONObject getJSONObject(String key) {
		return optJSONObject(key);
	}

	public JSONObject optJSONObject(String key) {
		Object value = value(key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray getJSONArray(String key) {
		return optJSONArray(key);
	}

	public JSONArray optJSONArray(String key) {
		Object value = value(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public JSONObject put(String key, boolean value) throws JSONException {
		super.put(key, value);
		return this;
	}

	public JSONObject put(String key, double value) throws JSONException {
		super.put(key, value);
		return this;
	}

	public JSONObject put(String key, int value) throws JSONException {
		super.put(key, value);
		return this;
	}

	public JSONObject put(String key, long value) throws JSONException {
		super.put(key, value);
		return this;
	}

	@Override
	public JSONObject put(String key, Object value) {
		super.put(key, value);
		return this;
	}

	/** Puts the value only when both key and value are non-null. */
	public JSONObject putOpt(String key, Object value) throws JSONException {
		if (key != null && value != null) {
			super.put(key, value);
		}
		return this;
	}

	/** Puts the value, or appends it to the values already under the key as an array. */
	public JSONObject accumulate(String key, Object value) throws JSONException {
		Object existing = super.get(key);
		if (existing == null) {
			super.put(key, value);
		} else if (existing instanceof JSONArray) {
			((JSONArray) existing).put(value);
		} else {
			super.put(key, new JSONArray().put(existing).put(value));
		}
		return this;
	}

	/** Deep merge: objects under the same key are merged, any other value replaces the old one. */
	public void mergeAll(JSONObject other) {
		for (Map.Entry<String, Object> entry : other.entrySet()) {
			Object existing = super.get(entry.getKey());
			if (existing instanceof JSONObject && entry.getValue() instanceof JSONObject) {
				((JSONObject) existing).mergeAll((JSONObject) entry.getValue());
			} else {
				super.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Follows a key path: keys separated by '.', list elements by "[n]", e.g. "a.b[2].c".
	 * Returns MISSING when some step does not exist.
	 */
	private Object walk(String path) {
		Object node = this;
		for (String segment : path.split("\\.")) {
			Matcher m = SEGMENT.matcher(segment);
			if (!m.matches()) {
				return MISSING;
			}
			String key = m.group(1);
			if (key.length() > 0) {
				if (!(node instanceof Map) || !((Map<?, ?>) node).containsKey(key)) {
					return MISSING;
				}
				node = node instanceof JSONObject ? ((JSONObject) node).value(key) : ((Map<?, ?>) node).get(key);
			}
			Matcher index = INDEX.matcher(m.group(2));
			while (index.find()) {
				int i = Integer.parseInt(index.group(1));
				if (!(node instanceof List) || i >= ((List<?>) node).size()) {
					return MISSING;
				}
				node = ((List<?>) node).get(i);
			}
		}
		return node;
	}

	public boolean hasKeyPath(String path) {
		return walk(path) != MISSING;
	}

	public <T> T search(String path) {
		return search(path, null);
	}

	/**
	 * The value at the key path, or defaultValue when there is none. A number is given in the
	 * number type of a numeric default (an int default gets an Integer back).
	 */
	@SuppressWarnings("unchecked")
	public <T> T search(String path, T defaultValue) {
		Object value = walk(path);
		if (value == MISSING || value == null) {
			return defaultValue;
		}
		if (value instanceof Number && defaultValue instanceof Number && value.getClass() != defaultValue.getClass()) {
			Number number = (Number) value;
			if (defaultValue instanceof Integer) {
				value = number.intValue();
			} else if (defaultValue instanceof Long) {
				value = number.longValue();
			} else if (defaultValue instanceof Double) {
				value = number.doubleValue();
			}
		}
		return (T) value;
	}

	public int searchInt(String path) {
		return searchInt(path, 0);
	}

	public int searchInt(String path, int defaultValue) {
		return (int) toLong(search(path), defaultValue);
	}

	public String searchString(String path) {
		return searchString(path, null);
	}

	public String searchString(String path, String defaultValue) {
		return toString(search(path), defaultValue);
	}

	public JSONObject searchJSONObject(String path) {
		Object value = search(path);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray searchJSONArray(String path) {
		Object value = search(path);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	/**
	 * A size at the key path, given as a number or as "12dpx", in screen pixels; 0 when absent
	 * or unreadable.
	 */
	public int searchDpx(String path) {
		Object value = search(path);
		int dpx;
		if (value instanceof Number) {
			dpx = ((Number) value).intValue();
		} else if (value instanceof String && ((String) value).endsWith("dpx")) {
			String number = (String) value;
			try {
				dpx = Integer.parseInt(number.substring(0, number.length() - 3).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		} else {
			return 0;
		}
		return valueResolver == null ? dpx : valueResolver.dpx2px(dpx);
	}

	/** The JSON text as UTF-8 bytes. */
	public byte[] getBytes() {
		return toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		write(out, this, 0, 0);
		return out.toString();
	}

	/*
	 * Conversions shared with JSONArray and JSONTokener
	 */

	static String toString(Object value, String defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return value instanceof String ? (String) value : value.toString();
	}

	static long toLong(Object value, long defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			try {
				return Long.parseLong(text);
			} catch (NumberFormatException e) {
				try {
					return (long) Double.parseDouble(text);
				} catch (NumberFormatException e2) {
					return defaultValue;
				}
			}
		}
		return defaultValue;
	}

	static boolean toBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if ("true".equalsIgnoreCase(String.valueOf(value))) {
			return true;
		}
		if ("false".equalsIgnoreCase(String.valueOf(value))) {
			return false;
		}
		return defaultValue;
	}

	/** Turns org.json objects, arrays and NULL into JSONObject, JSONArray and null, all the way down. */
	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) {
			JSONObject result = new JSONObject();
			fill(result, (org.json.JSONObject) value);
			return result;
		}
		if (value instanceof org.json.JSONArray) {
			org.json.JSONArray array = (org.json.JSONArray) value;
			JSONArray result = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				result.put(wrap(array.opt(i)));
			}
			return result;
		}
		return value == org.json.JSONObject.NULL ? null : value;
	}

	private static void fill(JSONObject target, org.json.JSONObject source) {
		Iterator<String> keys = source.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			target.put(key, wrap(source.opt(key)));
		}
	}

	/** Writes a value as JSON text; indent 0 writes it on one line. */
	static void write(StringBuilder out, Object value, int indent, int level) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Boolean) {
			out.append(value);
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				if (!first) {
					out.append(',');
				}
				first = false;
				newLine(out, indent, level + 1);
				quote(out, String.valueOf(entry.getKey()));
				out.append(indent > 0 ? ": " : ":");
				write(out, entry.getValue(), indent, level + 1);
			}
			if (!first) {
				newLine(out, indent, level);
			}
			out.append('}');
		} else if (value instanceof Collection) {
			out.append('[');
			boolean first = true;
			for (Object item : (Collection<?>) value) {
				if (!first) {
					out.append(',');
				}
				first = false;
				newLine(out, indent, level + 1);
				write(out, item, indent, level + 1);
			}
			if (!first) {
				newLine(out, indent, level);
			}
			out.append(']');
		} else {
			quote(out, value.toString());
		}
	}

	private static void newLine(StringBuilder out, int indent, int level) {
		if (indent > 0) {
			out.append('\n');
			for (int i = 0; i < indent * level; i++) {
				out.append(' ');
			}
		}
	}

	private static void quote(StringBuilder out, String text) {
		out.append('"');
		for (char c : text.toCharArray()) {
			int escape = "\"\\\n\r\t\b\f".indexOf(c);
			if (escape >= 0) {
				out.append('\\').append("\"\\nrtbf".charAt(escape));
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
				// Other control characters, and the two line separators JavaScript does not accept
				// inside a string literal, are written as hex escapes.
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		out.append('"');
	}
}
